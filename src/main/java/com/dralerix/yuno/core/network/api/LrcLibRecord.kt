package com.dralerix.yuno.core.network.api

import kotlinx.serialization.Serializable

/** lrclib.net 的一条歌词记录（同时用于 /search 列表与 /get 单条）。 */
@Serializable
data class LrcLibRecord(
    val id: Long = 0,
    val trackName: String = "",
    val artistName: String = "",
    val albumName: String = "",
    val duration: Double = 0.0,
    val instrumental: Boolean = false,
    /** 纯文本歌词。 */
    val plainLyrics: String? = null,
    /** 同步歌词。 */
    val syncedLyrics: String? = null,
)
