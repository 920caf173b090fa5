package com.dralerix.yuno.core.network.lyrics

import com.dralerix.yuno.core.model.LyricLine

/**
 * 解析后的歌词：行列表 + 是否含逐字时间。
 */
data class ParsedLyrics(
    val lines: List<LyricLine>,
    val wordLevel: Boolean,
)
