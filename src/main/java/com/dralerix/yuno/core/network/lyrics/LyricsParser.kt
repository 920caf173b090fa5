/*
 * Turns lyric text into lists of LyricLine with per-word timings, from either LRC or TTML input.
 * parseLrc scans each LRC line for time tags and optional inline word tags, collects Pending
 * entries, then sorts them and derives missing end times from the next line's start. parseTtml
 * streams the XML with a pull parser, building Words from span elements inside each p element in
 * shared mutable state that is reset per line, and then normalize sorts the lines and patches end
 * times. The XmlPullParser helpers match element and attribute names by local name, so namespace
 * prefixes do not matter.
 */
package com.dralerix.yuno.core.network.lyrics

import android.util.Xml
import com.dralerix.yuno.core.model.LyricLine
import com.dralerix.yuno.core.model.Word
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
 * 歌词文本解析工具。
 *
 * 1. [parseTtml]：解析 QQ 真逐字 TTML/XML → 逐字时间轴 [LyricLine]。
 * 2. [parseLrc]：解析 LRC 格式（含 Lyricify 增强逐字 / 普通逐行），统一输出为
 *    逐字时间轴：普通逐行整行作为单个词拉伸到下一行起点；增强行解析内嵌
 *    `<mm:ss.xx>` 词边界，逐词赋真实时间。输出阶段保证 `endMs > startMs`。
 */
object LyricsParser {

    /**
     * Minutes take 1–3 digits and seconds 1–2 digits, with an optional fraction of up to 3 digits
     * after '.' or ':'; group 3 is empty when there is no fraction. WORD_TAG has the same shape
     * inside angle brackets.
     */
    private val LINE_TAG = Regex("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]")
    private val WORD_TAG = Regex("<(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?>")

    /**
     * Serves as the next-line start for the last LRC line, so a plain last line lasts 6 s.
     */
    private const val DEFAULT_LINE_TAIL_MS = 6_000L

    // ---------- LRC ----------

    /**
     * 解析 LRC 文本。每个 `[mm:ss.xx]` 或 `[mm:ss]` 行标签取其后的文本：
     * - 含 Lyricify `<mm:ss.ms>` 词标签：逐词输出 [Word]（时间=该词起始，
     *   末词时长补 300ms，相邻词共享断点），标记增强。
     * - 否则整行作为单个词输出。
     * 一行可带多个行标签，每个时间各生成一行。
     */
    fun parseLrc(text: String): ParsedLyrics? {
        // Holds one line before its end time is known: plain lines carry lineText and no words,
        // while enhanced lines carry words and an empty lineText.
        data class Pending(val startMs: Long, val words: List<Word>, val lineText: String, val enhanced: Boolean)

        val pending = mutableListOf<Pending>()
        // Set as soon as any line has word tags, even if every segment of that line turns out
        // empty.
        var anyEnhanced = false

        for (rawLine in text.lines()) {
            val lineTagMatches = LINE_TAG.findAll(rawLine).toList()
            if (lineTagMatches.isEmpty()) continue
            // The fraction is scaled by its digit count, so "5", "50" and "500" all give 500 ms;
            // for example, [01:02.34] gives 60000 + 2000 + 340 = 62340.
            val times = lineTagMatches.map { m ->
                val frac = m.groupValues[3]
                val fracMs = when (frac.length) {
                    0 -> 0L
                    1 -> frac.toLong() * 100
                    2 -> frac.toLong() * 10
                    else -> frac.take(3).toLong()
                }
                m.groupValues[1].toLong() * 60_000L + m.groupValues[2].toLong() * 1_000L + fracMs
            }
            // Only the text after the last line tag is kept, so "[00:01][00:05]hi" gives two
            // entries with the text "hi".
            val body = rawLine.substring(lineTagMatches.last().range.last + 1)

            val wordTagMatches = WORD_TAG.findAll(body).toList()
            if (wordTagMatches.isEmpty()) {
                val cleanText = body.trim()
                // A tagged line with only whitespace after its tags produces nothing.
                if (cleanText.isEmpty()) continue
                for (t in times) {
                    pending.add(Pending(t, emptyList(), cleanText, enhanced = false))
                }
                continue
            }

            // Lyricify 增强逐字
            val segments = mutableListOf<Pair<Long, String>>()
            for ((i, m) in wordTagMatches.withIndex()) {
                val frac = m.groupValues[3]
                val startMs = m.groupValues[1].toLong() * 60_000L +
                    m.groupValues[2].toLong() * 1_000L + when (frac.length) {
                        0 -> 0L
                        1 -> frac.toLong() * 100
                        2 -> frac.toLong() * 10
                        else -> frac.take(3).toLong()
                    }
                // The segment runs from the end of this tag to the start of the next tag, or to
                // the end of the line.
                val segStart = m.range.last + 1
                // 词文本一律到下一标签/行尾（空白也保留，仅跳过空串）
                val segEnd = if (i + 1 < wordTagMatches.size) wordTagMatches[i + 1].range.first
                    else body.length
                val seg = body.substring(segStart, segEnd)
                // A tag with no text after it adds no word, so its time is not used.
                if (seg.isEmpty()) continue
                segments.add(startMs to seg)
            }
            anyEnhanced = true
            if (segments.isEmpty()) continue
            // Each word ends where the next one starts, and the last word gets 300 ms; for
            // example, <00:01.00>a<00:01.50>b gives a at 1000–1500 and b at 1500–1800.
            val words = segments.mapIndexed { i, (startMs, wordText) ->
                val endMs = if (i + 1 < segments.size) segments[i + 1].first
                    else startMs + 300L // 避免 endMs==startMs
                Word(wordText, startMs, endMs)
            }
            val firstStart = times.first()
            for (t in times) {
                // 多个行标签共享同一组逐词，按与首个行标签的时差整体平移；单个行标签时逐词时间不变
                val shift = t - firstStart
                val shifted = if (shift == 0L) words else words.map {
                    Word(it.text, it.startMs + shift, it.endMs + shift)
                }
                pending.add(Pending(t, shifted, "", enhanced = true))
            }
        }

        if (pending.isEmpty()) return null
        // sortedBy is stable, so entries with equal start times keep the order in which they
        // appear in the text.
        val sorted = pending.sortedBy { it.startMs }
        val lines = sorted.mapIndexed { i, p ->
            val nextStart = sorted.getOrNull(i + 1)?.startMs ?: (p.startMs + DEFAULT_LINE_TAIL_MS)
            if (!p.enhanced || p.words.isEmpty()) {
                // 普通逐行：整行词拉伸到下一行起点（保证 endMs > startMs）。
                val end = maxOf(nextStart, p.startMs + 500L)
                LyricLine(
                    startMs = p.startMs,
                    words = listOf(Word(p.lineText, p.startMs, end)),
                    isLineLevel = true
                )
            } else {
                // 增强行：修正末词缺失/非法的 endMs（保证 >startMs），其余按时间差已正确。
                val words = p.words.mapIndexed { idx, w ->
                    if (w.endMs > w.startMs) w
                    else if (idx == p.words.lastIndex) Word(w.text, w.startMs, maxOf(nextStart, w.startMs + 300L)) else w
                }
                LyricLine(startMs = p.startMs, words = words, isLineLevel = false)
            }
        }
        if (lines.isEmpty()) return null
        return ParsedLyrics(lines, anyEnhanced)
    }

    // ---------- TTML ----------

    /** 解析 QQ 真逐字 TTML。解析失败或无歌词行时返回 null。 */
    fun parseTtml(xmlText: String): List<LyricLine>? = runCatching {
        // Any exception thrown while parsing, including malformed XML, is caught by runCatching
        // and turned into a null result.
        val parser = Xml.newPullParser()
        // With namespace processing off, names keep prefixes such as "tts:agent", which is why
        // localName and attrLocal strip everything up to the last colon.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xmlText))

        val lines = mutableListOf<LyricLine>()
        // The line and span state below is shared by the nested functions and the event loop;
        // resetLine and resetSpan bring it back to its empty defaults.
        var curStartMs = 0L
        var curEndMs = 0L
        var curAgent: String? = null
        var curIsBg = false
        val lineFallbackText = StringBuilder()
        val lineWords = mutableListOf<Word>()
        var inP = false

        var curSpanBegin = 0L
        var curSpanEnd = 0L
        var inSpan = false
        val curSpanText = StringBuilder()

        fun resetSpan() {
            inSpan = false
            curSpanText.clear()
        }

        fun resetLine() {
            inP = false
            lineFallbackText.clear()
            lineWords.clear()
            curAgent = null
            curIsBg = false
            curStartMs = 0L
            curEndMs = 0L
        }

        fun finishSpan() {
            val t = curSpanText.toString()
            if (t.isNotEmpty()) {
                // A span with begin 1000 and a missing end gets 1000–1300.
                val effEnd = if (curSpanEnd > curSpanBegin) curSpanEnd else curSpanBegin + 300L
                lineWords.add(Word(t, curSpanBegin, effEnd))
            }
            resetSpan()
        }

        fun finishLine() {
            // An end p tag seen without a matching open p does nothing.
            if (!inP) return
            // 背景显式标记 OR 角色名含 background。
            val finalIsBg = curIsBg || curAgent?.contains("background", ignoreCase = true) == true
            val line: LyricLine? = when {
                lineWords.isNotEmpty() -> LyricLine(
                    startMs = curStartMs,
                    words = lineWords.toList(),
                    isLineLevel = false,
                    agent = curAgent,
                    isBackground = finalIsBg
                )
                // Text outside spans is used only when no span produced a word, and then the whole
                // line becomes a single word.
                lineFallbackText.isNotBlank() -> {
                    val text = lineFallbackText.toString().trim()
                    // If end is missing or not after begin, the line lasts 3000 ms.
                    val end = if (curEndMs > curStartMs) curEndMs else curStartMs + 3000L
                    LyricLine(
                        startMs = curStartMs,
                        words = listOf(Word(text, curStartMs, end)),
                        isLineLevel = true,
                        agent = curAgent,
                        isBackground = finalIsBg
                    )
                }
                else -> null
            }
            if (line != null) lines += line
            resetLine()
        }

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (parser.localName()) {
                        "p" -> {
                            // A new p discards the content of any earlier p that was never closed.
                            resetLine()
                            inP = true
                            curStartMs = parseTimeMs(parser.attrLocal("begin")) ?: 0L
                            curEndMs = parseTimeMs(parser.attrLocal("end")) ?: 0L
                            curAgent = parser.attrLocal("agent")
                            curIsBg = parser.isBackgroundTag()
                        }
                        "span" -> if (inP) {
                            // 进入新 span 时，先把上一个未闭合的 span 收尾，避免文本混入
                            if (inSpan) finishSpan()
                            inSpan = true
                            // A span without begin starts at its line's begin.
                            curSpanBegin = parseTimeMs(parser.attrLocal("begin")) ?: curStartMs
                            curSpanEnd = parseTimeMs(parser.attrLocal("end")) ?: 0L
                            if (parser.isBackgroundTag()) curIsBg = true
                            val spanAgent = parser.attrLocal("agent")
                            // A span's agent is taken only when the p element had none.
                            if (spanAgent != null && curAgent == null) curAgent = spanAgent
                        }
                    }
                }
                XmlPullParser.END_TAG -> when (parser.localName()) {
                    "span" -> if (inSpan) finishSpan()
                    "p" -> finishLine()
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text ?: ""
                    // Text inside a span goes to that word, and text between spans goes to the
                    // line's fallback text.
                    if (inSpan) curSpanText.append(text)
                    else if (inP) lineFallbackText.append(text)
                }
            }
            event = parser.next()
        }

        normalize(lines)
        lines.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /**
     * 按起始时间排序，并补齐每个词的 endMs：
     * - 缺失/非法时取下一词起点，末词取下一行起点，最后一行补 300ms；
     * - 行级行的词拉伸到下一行起点；
     * - 每个词至少 80ms。
     */
    private fun normalize(lines: MutableList<LyricLine>) {
        // Lines are sorted first so that nextStart is the start of the following line in time.
        val sorted = lines.sortedBy { it.startMs }.toMutableList()
        for (i in sorted.indices) {
            val line = sorted[i]
            val nextStart = sorted.getOrNull(i + 1)?.startMs
            val words = line.words.mapIndexed { idx, w ->
                var end = w.endMs
                if (end <= w.startMs) {
                    end = when {
                        // Uses the next word's start in this line's own word order.
                        idx < line.words.lastIndex -> line.words[idx + 1].startMs
                        nextStart != null -> nextStart
                        else -> w.startMs + 300L
                    }
                }
                // Line-level words are always stretched to the next line's start when that start
                // is later, even if they already had a valid end.
                if (line.isLineLevel && nextStart != null && nextStart > w.startMs) end = nextStart
                // The 80 ms floor applies to every word, so a word at 2000–2010 ends at 2080.
                Word(w.text, w.startMs, maxOf(end, w.startMs + 80L))
            }
            sorted[i] = line.copy(words = words)
        }
        lines.clear()
        lines.addAll(sorted)
    }

    // ---------- XmlPullParser 工具 ----------

    private fun XmlPullParser.localName(): String = (name ?: "").substringAfterLast(':')

    /**
     * Names are compared case-insensitively by local part, and the first match wins.
     */
    private fun XmlPullParser.attrLocal(target: String): String? {
        for (i in 0 until attributeCount) {
            val qname = getAttributeName(i) ?: ""
            val local = qname.substringAfterLast(':')
            if (local.equals(target, ignoreCase = true)) return getAttributeValue(i)
        }
        return null
    }

    /**
     * A tag counts as background if role contains "x-bg", or if class or agent contains
     * "background".
     */
    private fun XmlPullParser.isBackgroundTag(): Boolean {
        val role = attrLocal("role") ?: ""
        val cls = attrLocal("class") ?: ""
        val agentValue = attrLocal("agent") ?: ""
        return role.contains("x-bg", ignoreCase = true) ||
            cls.contains("background", ignoreCase = true) ||
            agentValue.contains("background", ignoreCase = true)
    }

    /**
     * 把 TTML 时间语法解析为毫秒。支持：
     * - `ss.SSS` / `s.SS`：纯秒数（TTML 常见 `12.345` 这种）。
     * - `mm:ss[.SSS]`：分:秒。
     * - `hh:mm:ss[.SSS]`：时:分:秒。
     * - `NNNms` / `NNN.NNNms`：毫秒数（`Ns` 形似 `5.5s` 解析为 5500ms）。
     */
    fun parseTimeMs(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim()
        if (s.endsWith("ms", ignoreCase = true)) {
            // "1500ms" gives 1500, and "12.7ms" gives 12 because the fraction is truncated.
            return s.dropLast(2).trim().toDoubleOrNull()?.toLong()
        }
        // A trailing "s" is dropped, so "5.5s" is read as 5.5 seconds, giving 5500.
        val body = if (s.endsWith("s", ignoreCase = true)) s.dropLast(1) else s
        val parts = body.split(':')
        return try {
            when (parts.size) {
                // "12.345" gives 12345.
                1 -> (parts[0].toDouble() * 1_000).toLong()
                2 -> {
                    val min = parts[0].toLong()
                    val sec = parts[1].toDouble()
                    // "01:02.5" gives 60000 + 2500 = 62500.
                    min * 60_000 + (sec * 1_000).toLong()
                }
                3 -> {
                    val h = parts[0].toLong()
                    val min = parts[1].toLong()
                    val sec = parts[2].toDouble()
                    // "1:00:00" gives 3600000.
                    h * 3_600_000 + min * 60_000 + (sec * 1_000).toLong()
                }
                else -> null
            }
        } catch (_: NumberFormatException) {
            null
        }
    }
}
