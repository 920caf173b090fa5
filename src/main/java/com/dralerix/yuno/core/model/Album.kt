package com.dralerix.yuno.core.model

/**
 * 专辑/EP。
 */
data class Album(
    val id: String,
    val title: String,
    val artist: String,
    val artistId: String = "",
    val artworkUrl: String = "",
    val releaseDate: String = "",
    /** 曲目数；未知时为 0。 */
    val trackCount: Int = 0,
    val genreName: String = "",
    /** 编辑推荐文案。 */
    val editorialNotes: String = "",
    val url: String = "",
)
