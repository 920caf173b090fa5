/*
 * Search result categories with display labels; SearchUiState defaults to SONGS.
 */
package com.dralerix.yuno.feature.search

enum class SearchTab(
    val label: String,
) {
    SONGS("歌曲"),
    ALBUMS("专辑"),
    ARTISTS("歌手"),
}
