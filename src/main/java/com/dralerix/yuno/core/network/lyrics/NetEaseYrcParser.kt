package com.dralerix.yuno.core.network.lyrics

import com.dralerix.yuno.core.model.LyricLine
import com.dralerix.yuno.core.model.Word
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 解析网易 YRC（逐字歌词）JSON 串 → 行级 [LyricLine] 列表。
 *
 * YRC 每行是一个 JSON 对象：`{"t": 起始毫秒, "c": [{"tx": "字"}, ...], ...}`，
 * 只取行级开始时间 + 拼接的文本，**不解析逐字 token 的时间**。
 *
 * 传入整段 YRC 文本（逐行 `{...}`）即可。非 JSON 行 / 解析失败的行会被跳过。
 */
object NetEaseYrcParser {

    // YRC JSON 里有多余字段，忽略未知键。
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class YrcChunk(val tx: String? = null)

    @Serializable
    private data class YrcLine(
        val t: Long? = null,
        val c: List<YrcChunk>? = null,
    )

    /**
     * 解析 YRC 文本。返回 null 表示文本为空、没有可解析的行，或所有行文本都为空。
     */
    fun parse(text: String): List<LyricLine>? {
        if (text.isBlank()) return null
        val lines = mutableListOf<YrcLine>()
        for (raw in text.lines()) {
            val trimmed = raw.trim()
            if (!trimmed.startsWith("{")) continue
            // A malformed line yields null instead of aborting the whole parse.
            val yrc = runCatching { json.decodeFromString<YrcLine>(trimmed) }.getOrNull()
            // Lines without "t" are dropped here, so every sorted entry has a start time.
            if (yrc != null && yrc.t != null) lines += yrc
        }
        if (lines.isEmpty()) return null

        /**
         * Sorting by start time lets each line's end come from the next entry. Equal times keep
         * their input order, and a next line at the same time falls back to start + 4000, e.g.
         * 1000 → 5000.
         */
        lines.sortBy { it.t }
        return buildList(lines.size) {
            lines.forEachIndexed { i, line ->
                val start = line.t ?: return@forEachIndexed
                val text = line.c.orEmpty().joinToString("") { it.tx ?: "" }.trim()
                // Empty-text lines are not emitted but stay in the list, so they still cut short
                // the line before them.
                if (text.isEmpty()) return@forEachIndexed
                // 结束时间取下一行的开始时间；没有更晚的下一行时默认持续 4 秒。
                val end = lines.getOrNull(i + 1)?.t?.takeIf { it > start } ?: (start + 4000L)
                // The whole line becomes one Word spanning start..end, as a main vocal line.
                add(
                    LyricLine(
                        startMs = start,
                        words = listOf(Word(text, start, end)),
                        isBackground = false,
                    )
                )
            }
        }.takeIf { it.isNotEmpty() }
    }
}
