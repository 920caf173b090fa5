/*
 * Holds one song's lyric lines and their source; validTimeline defaults to true.
 */
package com.dralerix.yuno.core.model

data class Lyrics(
    val songId: String,
    val lines: List<LyricLine>,
    val source: LyricsSource,
    val validTimeline: Boolean = true,
)
