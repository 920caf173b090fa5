package com.dralerix.yuno.data.repository

import com.dralerix.yuno.core.model.LyricLine

/**
 * 词间距修补：行内按静音间隔 [PHRASE_GAP_MS] 或标点断句，补短语分隔空格。
 * - 静音或前词以标点结尾，且两侧都是 CJK 字符时才加空格（拉丁本就有词间空格）
 * - 词文本已带前/尾空格不补，幂等
 */
internal fun List<LyricLine>.withPhraseSpacing(): List<LyricLine> =
    map { line ->
        if (line.words.size < 2) return@map line
        val fixed = line.words.mapIndexed { i, w ->
            if (i == 0) return@mapIndexed w
            val prev = line.words[i - 1]
            // This keeps the pass idempotent, because a second run sees the inserted leading space
            // and skips that word.
            if (prev.text.endsWith(" ") || w.text.startsWith(" ")) return@mapIndexed w
            // A gap of exactly 300ms counts as a break. Overlapping words give a negative gap and
            // never break.
            val gapBreak = (w.startMs - prev.endMs) >= PHRASE_GAP_MS
            val punct = prev.text.isNotEmpty() && prev.text.last() in PHRASE_PUNCT
            // Both sides must be CJK. A Latin word next to a CJK word gets no space, even after
            // punctuation.
            val cjk = prev.text.lastOrNull()?.let { isCjk(it) } == true &&
                w.text.firstOrNull()?.let { isCjk(it) } == true
            if ((gapBreak || punct) && cjk) w.copy(text = " " + w.text) else w
        }
        line.copy(words = fixed)
    }

private fun isCjk(ch: Char) = ch in '一'..'\u9FFF' || ch in '㐀'..'\u4DBF' ||
    ch in '豈'..'\uFAFF' || ch in '　'..'〿'

private const val PHRASE_GAP_MS = 300L
// 断句标点（全角与半角）
private const val PHRASE_PUNCT = "，。！？、；：…,.!?;:"

/**
 * Whether [lines] is trustworthy timeline data for a track whose length is
 * [durationMs]. Rejects empty lists, all-zero timestamps, lines starting past
 * duration×1.1, and backward jumps of more than 500ms between consecutive lines.
 * A non-positive durationMs (unknown) skips the duration check.
 */
internal fun isValidTimeline(lines: List<LyricLine>, durationMs: Long): Boolean {
    if (lines.isEmpty()) return false
    if (lines.all { it.startMs == 0L }) return false   // 0,0,0… marker, no real timing
    // 10% grace over the track duration.
    if (durationMs > 0 && lines.any { it.startMs > durationMs * 11 / 10 }) return false
    // Lines must be in time order; backward jumps up to 500ms are tolerated as jitter.
    return lines.zipWithNext().all { (a, b) -> b.startMs - a.startMs >= -500L }
}

/**
 * Why [isValidTimeline] would reject [lines].
 * Reasons: `all_zero` (0,0,0… marker), `over_duration` (lines past end of song),
 * `inverted` (time-inverted block), `empty`, `unknown` (no fault found).
 */
internal fun timelineFaultReason(
    lines: List<LyricLine>,
    durationMs: Long,
): String = when {
    lines.isEmpty() -> "empty"
    lines.all { it.startMs == 0L } -> "all_zero"
    // Integer math: durationMs 200000 gives a limit of 220000, and a line starting at 220001
    // fails.
    durationMs > 0 && lines.any { it.startMs > durationMs * 11 / 10 } -> "over_duration"
    // Each branch repeats a check in isValidTimeline in the same order, so the first matching
    // reason wins; change both functions together or a rejected timeline reports "unknown".
    lines.zipWithNext().any { (a, b) -> b.startMs - a.startMs < -500L } -> "inverted"
    else -> "unknown"
}
