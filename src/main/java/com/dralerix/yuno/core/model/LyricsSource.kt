/*
 * Names where a song's lyrics came from, with NONE meaning no source.
 */
package com.dralerix.yuno.core.model

enum class LyricsSource {
    APPLE_TTML,
    LRCLIB_ENHANCED,
    LRCLIB_LRC,
    NETEASE,
    NONE,
}
