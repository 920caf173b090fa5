/*
 * Draws one lazy-list row for the track at a given index and sends its play, add-to-queue and
 * play-next actions to the view model.
 */
package com.dralerix.yuno.feature.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.TrackRow

private class AlbumDetailItemContent(
    private val items: List<Track>,
    private val vm: AlbumDetailViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        // Keyed on vm and track, so the play lambda keeps its identity across recompositions and
        // changes only when the row's track or view model changes.
        val onPlay = remember(vm, track) { { vm.playTrack(track) } }
        // The shown number is one-based, so index 0 displays as track 1.
        TrackRow(track, onPlay, Modifier.padding(horizontal = 12.dp), leadingIndex = index + 1, false, trailingText = formatDuration(track.durationMs), onAddToQueue = remember(vm) { { t: Track -> vm.addToQueue(t) } }, onPlayNext = remember(vm) { { t: Track -> vm.playNext(t) } })
    }
}
