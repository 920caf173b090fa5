/*
 * Click handler that plays one track, passing the song results of the state snapshot it captured
 * as the surrounding list.
 */
package com.dralerix.yuno.feature.search

import com.dralerix.yuno.core.model.Track

internal class PlayTrackClick(
    private val vm: SearchViewModel,
    private val track: Track,
    private val state: SearchUiState,
) : () -> Unit {
    override fun invoke() {
        vm.play(track, state.results.tracks)
    }
}
