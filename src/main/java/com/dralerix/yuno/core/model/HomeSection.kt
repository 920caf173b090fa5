/*
 * Models the home screen as a closed set of titled card lists, so a when over HomeSection covers
 * recent plays, playlist shelves and album shelves.
 */
package com.dralerix.yuno.core.model

/**
 * 「首页」是一组 section，每个 section 一个标题 + 一种卡片集合。
 */
sealed interface HomeSection {
    val title: String

    /** 单曲卡片（最近播放）。 */
    data class RecentPlays(override val title: String, val tracks: List<Track>) : HomeSection

    /** 歌单卡片。 */
    data class PlaylistsShelf(override val title: String, val playlists: List<Playlist>) : HomeSection

    /** 专辑/EP 卡片。 */
    data class AlbumsShelf(override val title: String, val albums: List<Album>) : HomeSection
}
