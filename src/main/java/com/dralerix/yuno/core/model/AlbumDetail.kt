package com.dralerix.yuno.core.model

/** 专辑详情：专辑元信息 + 曲目。 */
data class AlbumDetail(
    val album: Album,
    val tracks: List<Track>,
)
