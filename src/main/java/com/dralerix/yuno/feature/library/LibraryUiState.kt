/*
 * Holds one immutable snapshot of the library screen, starting in a loading state with empty
 * collections until callers copy in loaded values or an error message.
 */
package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.Playlist
import com.dralerix.yuno.core.model.SubscriptionInfo
import com.dralerix.yuno.core.model.Track

data class LibraryUiState(
    val loading: Boolean = true,
    val songs: List<Track> = emptyList(),
    val albums: List<Album> = emptyList(),
    val playlists: List<Playlist> = emptyList(),
    val recentlyAdded: List<Album> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val subscription: SubscriptionInfo = SubscriptionInfo(),
    val accountName: String = "",
    val filter: LibraryFilter = LibraryFilter.ALL,
    val error: String? = null,
) {
    /**
     * Recomputed on every read by filtering songs by id membership in favorites, so song order is
     * kept and ids without a track drop out; favorites {a, c} over songs [a, b] gives [a].
     */
    val favoriteSongs: List<Track>
        get() = songs.filter { it.id in favorites }
}
