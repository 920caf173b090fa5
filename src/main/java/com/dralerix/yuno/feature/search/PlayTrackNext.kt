/*
 * Adapts a per-track callback into the view model's play-next action for that track.
 */
package com.dralerix.yuno.feature.search

import com.dralerix.yuno.core.model.Track

internal class PlayTrackNext(
    private val vm: SearchViewModel,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        vm.playNext(track)
    }
}
