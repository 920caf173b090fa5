/*
 * Shows the status bars again when the effect is disposed, and returns without doing anything when
 * the view's context is not an Activity.
 */
package com.dralerix.yuno.feature.player

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class ShowStatusBarOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        val window = (view.context as? Activity)?.window ?: return
        WindowCompat.getInsetsController(window, view).show(WindowInsetsCompat.Type.statusBars())
    }
}
