/*
 * Draws one playlist track row for a lazy list slot. It picks the Track at index from items, and
 * passes the row's tap, add-to-queue and play-next actions to the view model.
 */
package com.dralerix.yuno.feature.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.TrackRow

class PlaylistDetailItemContent(
    private val items: List<Track>,
    private val vm: PlaylistDetailViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items must cover every index the list asks for, or this read throws.
        val track = items[index]
        TrackRow(
            track = track,
            onClick = { vm.playTrack(track) },
            modifier = Modifier.padding(horizontal = 12.dp),
            leadingIndex = index + 1,
            trailingText = formatDuration(track.durationMs),
            onAddToQueue = vm::addToQueue,
            onPlayNext = vm::playNext,
        )
    }
}
