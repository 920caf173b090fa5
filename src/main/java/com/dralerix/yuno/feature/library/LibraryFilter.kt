/*
 * Lists the library filter choices, each carrying its display label.
 */
package com.dralerix.yuno.feature.library

enum class LibraryFilter(val label: String) {
    ALL("全部"),
    SONGS("歌曲"),
    ALBUMS("专辑"),
    PLAYLISTS("播放列表"),
    FAVORITES("本地收藏");
}
