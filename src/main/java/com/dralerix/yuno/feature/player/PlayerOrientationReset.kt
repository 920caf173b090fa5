/*
 * When the effect is disposed, puts the activity back in portrait and clears keep-screen-on. A
 * null activity skips both steps.
 */
package com.dralerix.yuno.feature.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class PlayerOrientationReset(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.let { runCatching { it.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } }
    }
}
