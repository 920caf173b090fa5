/*
 * Draws one track card, 140 dp wide, for each lazy-list index, and on click asks the view model to
 * play that track.
 */
package com.dralerix.yuno.feature.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralerix.yuno.core.model.HomeSection
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.TrackCard

private class RecentPlaysShelfItem(
    private val items: List<Track>,
    private val vm: HomeViewModel,
    private val section: HomeSection.RecentPlays,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val track = items[index]
        // On click, the chosen track and the section's full track list both go to the view model,
        // which may differ from items.
        TrackCard(
            track = track,
            onClick = { vm.playTrack(track, section.tracks) },
            modifier = Modifier.width(140.dp),
            coverSize = 140.dp,
        )
    }
}
