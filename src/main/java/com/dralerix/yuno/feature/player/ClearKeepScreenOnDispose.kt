/*
 * Clears the keep-screen-on window flag when the effect is disposed, and does nothing if the
 * activity or its window is null.
 */
package com.dralerix.yuno.feature.player

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ClearKeepScreenOnDispose(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
