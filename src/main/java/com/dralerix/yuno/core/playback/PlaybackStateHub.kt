package com.dralerix.yuno.core.playback

import com.dralerix.yuno.core.model.PlaybackState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide playback state, written by [PlaybackService] from its player and read by the UI
 * and the controller.
 */
object PlaybackStateHub {
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    val current: PlaybackState get() = _state.value

    fun update(transform: (PlaybackState) -> PlaybackState) = _state.update(transform)
}
