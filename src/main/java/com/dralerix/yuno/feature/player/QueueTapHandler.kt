package com.dralerix.yuno.feature.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps so they do not reach the content behind the queue overlay.
internal object QueueTapHandler : PointerInputEventHandler {
    /**
     * The empty onTap still makes detectTapGestures consume each tap.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
            },
        )
    }
}
