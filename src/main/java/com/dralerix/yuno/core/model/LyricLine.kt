/*
 * Holds one lyric line as timed words, deriving its text and end time from them.
 */
package com.dralerix.yuno.core.model

/**
 * 一行歌词。
 * - [words]：逐字歌词的各个字，可为空
 * - [agent]：演唱者标识，可为空
 * - [isBackground]：是否为背景（和声）段
 * - [endMs]：最后一字的结束时间；不晚于 [startMs] 或无字时取 [startMs] + 5 秒
 */
data class LyricLine(
    val startMs: Long,
    val words: List<Word> = emptyList(),
    val isLineLevel: Boolean = false,
    val agent: String? = null,
    val isBackground: Boolean = false,
) {
    val plainText: String get() = words.joinToString(separator = "") { it.text }
    val hasWords: Boolean get() = words.isNotEmpty()

    /**
     * Example: with startMs 1000, a last word ending at 800, or no words, gives 6000; a last word
     * ending at 3000 gives 3000.
     */
    val endMs: Long get() = words.lastOrNull()?.endMs?.takeIf { it > startMs } ?: (startMs + 5_000)
}
