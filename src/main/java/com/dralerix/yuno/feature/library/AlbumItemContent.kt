/*
 * Renders one album card per lazy-list index. It looks up the album by position and passes that
 * album to the click callback when the card is tapped.
 */
package com.dralerix.yuno.feature.library

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.ui.component.AlbumCard

class AlbumItemContent(
    private val items: List<Album>,
    private val onAlbumClick: (Album) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Indexing throws for any i outside items, so the list's item count must equal items.size.
        val album = items[i]
        AlbumCard(
            album = album,
            onClick = { onAlbumClick(album) },
            modifier = Modifier.width(138.dp),
            coverSize = 138.dp,
        )
    }
}
