/*
 * Groups the tracks, albums and artists returned by one search.
 */
package com.dralerix.yuno.core.model

data class SearchResults(
    val tracks: List<Track> = emptyList(),
    val albums: List<Album> = emptyList(),
    val artists: List<Artist> = emptyList()
) {
    /**
     * True only when all three lists are empty; one hit in any list makes it false.
     */
    val isEmpty: Boolean get() = tracks.isEmpty() && albums.isEmpty() && artists.isEmpty()
}
