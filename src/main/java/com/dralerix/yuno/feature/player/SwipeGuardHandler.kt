/*
 * Runs the swipe guard loop inside a pointer event scope until the pointer input is cancelled,
 * passing along the swipe time, interaction tick and controls-visible state that the loop updates.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SwipeGuardHandler(
    private val swipeGuardMs: MutableState<Long>,
    private val interactionTick: MutableIntState,
    private val controlsVisible: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { swipeGuardPointerLoop(swipeGuardMs, interactionTick, controlsVisible) }
    }
}
