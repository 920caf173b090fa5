/*
 * Adapts a per-track callback into adding that track to the view model's queue.
 */
package com.dralerix.yuno.feature.search

import com.dralerix.yuno.core.model.Track

internal class AddTrackToQueue(
    private val vm: SearchViewModel,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        vm.addToQueue(track)
    }
}
