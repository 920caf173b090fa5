/*
 * Renders one artist search result by index as a lazy list item. The click handler is remembered
 * with the view model and the artist as keys. If recomposition shows the same artist, it reuses
 * one ArtistSearchClick. If the artist at that index changes, it gets a new handler.
 */
package com.dralerix.yuno.feature.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralerix.yuno.core.model.Artist
import com.dralerix.yuno.core.ui.component.ArtistRow

class ResultArtistItem(
    private val items: List<Artist>,
    private val vm: SearchViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException for an index outside the captured list, so this list
        // must match the item count the lazy list uses.
        val artist: Artist = items[index]

        ArtistRow(
            artist = artist,
            onClick = remember(vm, artist) { ArtistSearchClick(vm, artist) },
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}
