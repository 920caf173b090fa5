/*
 * Lets a Boolean collector receive playback states by reducing each one to its hasTrack flag.
 */
package com.dralerix.yuno.nav

import com.dralerix.yuno.core.model.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

class AppNavHostHasTrackCollector<T : PlaybackState>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(value.hasTrack)
    }
}
