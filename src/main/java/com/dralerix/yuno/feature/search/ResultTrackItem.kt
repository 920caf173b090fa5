/*
 * Renders one song search result by index as a lazy list item and wires the row's actions to the
 * view model. A tap plays the track through PlayTrackClick. Playback context is the track list of
 * the state this object was built with. The queue and play-next handlers receive the track as an
 * argument, so they are remembered with only the view model as key.
 */
package com.dralerix.yuno.feature.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.TrackRow
import com.dralerix.yuno.feature.detail.formatDuration

class ResultTrackItem(
    private val items: List<Track>,
    private val vm: SearchViewModel,
    private val state: SearchUiState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the captured list throws, so the list must match the lazy list's item
        // count.
        val track: Track = items[index]

        // The tap handler is rebuilt when the view model, track or state changes, so its captured
        // result list stays in step with what is shown.
        TrackRow(
            track = track,
            onClick = remember(vm, track, state) { PlayTrackClick(vm, track, state) },
            modifier = Modifier.padding(horizontal = 12.dp),
            trailingText = formatDuration(track.durationMs),
            onAddToQueue = remember(vm) { AddTrackToQueue(vm) },
            onPlayNext = remember(vm) { PlayTrackNext(vm) },
        )
    }
}
