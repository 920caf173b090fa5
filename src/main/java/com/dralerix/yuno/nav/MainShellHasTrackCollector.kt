/*
 * Forwards only the hasTrack flag of each playback state to the downstream Boolean collector,
 * suspending until that collector's emit returns.
 */
package com.dralerix.yuno.nav

import com.dralerix.yuno.core.model.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

class MainShellHasTrackCollector<T : PlaybackState>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(value.hasTrack)
    }
}
