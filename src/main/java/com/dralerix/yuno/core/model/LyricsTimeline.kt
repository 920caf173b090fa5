package com.dralerix.yuno.core.model

/**
 * Derived, query-friendly view over a list of lyric lines.
 *
 * Responsibilities (and nothing more — this is not a player, not an error-correction layer):
 *  - Sort lines by start time for O(log n) lookup.
 *  - Expose playback-oriented queries (current line, word progress, gap detection).
 *
 * Important limitation:
 *  - This class can only answer questions about lyric data it already has. It cannot invent word
 *    timings when only line timings exist.
 *
 * Every query is a pure function of its arguments. Wrong source data can still produce wrong
 * output here; correction has to happen upstream.
 */
class LyricsTimeline(val lines: List<LyricLine>) {

    /**
     * sortedBy is stable, so lines sharing a start time keep their input order; every index here
     * refers to this sorted list, not to lines.
     */
    private val sorted: List<LyricLine> = lines.sortedBy { it.startMs }
    val size: Int get() = sorted.size

    fun lineAt(index: Int): LyricLine? = sorted.getOrNull(index)

    /** All lines, sorted by start time. */
    fun allLines(): List<LyricLine> = sorted

    /**
     * Returns the index of the line active at [positionMs], or -1 before lyrics begin.
     * After the last line, still returns the last index (the final line lingers).
     */
    fun indexOfLineAt(positionMs: Long): Int {
        var lo = 0
        var hi = sorted.lastIndex
        var found = -1
        while (lo <= hi) {
            // Unsigned shift halves the sum without sign trouble if lo + hi ever overflows Int.
            val mid = (lo + hi) ushr 1
            // Finds the last line whose start is at or before the position, so ties resolve to the
            // later duplicate.
            if (sorted[mid].startMs <= positionMs) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return found
    }

    /**
     * End time of line at [index]: next line's start (if later than this line's start), else the
     * last word's end (if later than the line's start), else `startMs + 5s` fallback.
     */
    fun lineEndMs(index: Int): Long {
        val line = sorted.getOrNull(index) ?: return 0L
        val next = sorted.getOrNull(index + 1)
        val lastWord = line.words.lastOrNull()
        return when {
            // A next line starting at the same time is skipped, so duplicates fall through to word
            // end or the fallback instead of giving a zero-length line.
            next != null && next.startMs > line.startMs -> next.startMs
            lastWord != null && lastWord.endMs > line.startMs -> lastWord.endMs
            else -> line.startMs + 5_000L
        }
    }

    /**
     * Progress 0f..1f of the given LINE as a whole.
     * 0 before startMs, 1 once [lineEndMs] is reached.
     */
    fun lineProgress(index: Int, positionMs: Long): Float {
        val line = sorted.getOrNull(index) ?: return 0f
        val start = line.startMs
        val end = lineEndMs(index)
        return when {
            positionMs <= start -> 0f
            positionMs >= end -> 1f
            else -> (positionMs - start).toFloat() / (end - start).coerceAtLeast(1L)
        }
    }

    /**
     * Index of the WORD (within the line) active at [positionMs]. -1 if before any word.
     * Once playback is between words, the most recent spoken word stays as the integer anchor.
     */
    fun wordIndexAt(line: LyricLine, positionMs: Long): Int {
        var lo = 0
        var hi = line.words.lastIndex
        var found = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            // Assumes words are already ordered by start; they are not sorted here, unlike lines.
            if (line.words[mid].startMs <= positionMs) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return found
    }

    /**
     * Fractional word progress 0f..1f for word at [wordIndex] within the line.
     * 0f = not started (before word.startMs), 1f = complete (after word.endMs).
     */
    fun wordProgress(line: LyricLine, wordIndex: Int, positionMs: Long): Float {
        val word = line.words.getOrNull(wordIndex) ?: return 0f
        return when {
            positionMs <= word.startMs -> 0f
            positionMs >= word.endMs -> 1f
            else -> (positionMs - word.startMs).toFloat() / (word.endMs - word.startMs).coerceAtLeast(1L)
        }
    }

    /**
     * Continuous sweep position within a line in 0f..words.size scale.
     * Integer part = index of the current word; fractional part = progress through that word.
     */
    fun revealedWordCount(line: LyricLine, positionMs: Long): Float {
        if (line.words.isEmpty()) return 0f
        val idx = wordIndexAt(line, positionMs)
        if (idx < 0) return 0f
        // Example: three words, position halfway through the second gives 1 + 0.5 = 1.5.
        return idx.toFloat() + wordProgress(line, idx, positionMs)
    }

    /**
     * End of a line from its own words only, without looking at the next line's start
     * (which is what shortens [lineEndMs]). For gap detection only.
     */
    private fun rawLineEndMs(index: Int): Long {
        val line = sorted.getOrNull(index) ?: return 0L
        return if (line.words.isNotEmpty()) {
            // A last word ending before the line start is clamped so the gap span is never
            // measured from earlier than the line.
            line.words.last().endMs.coerceAtLeast(line.startMs)
        } else line.startMs
    }

    /**
     * Whether [positionMs] sits inside an instrumental break.
     *
     * Only gaps of at least 4750ms between a line's end and the next line's start count.
     */
    fun isInGap(positionMs: Long): Boolean {
        if (sorted.isEmpty()) return false
        val first = sorted[0]
        // Before the first line, only an intro longer than 800ms counts as a gap.
        if (positionMs < first.startMs) return first.startMs > 800L // breath before the very first line

        // Stops before the last index because each pass compares a line with the next; after the
        // final line this never reports a gap.
        for (i in 0 until sorted.lastIndex) {
            val end = rawLineEndMs(i)
            val nextStart = sorted[i + 1].startMs
            val span = nextStart - end
            // Example: line ends 10000, next starts 16000, span 6000, so positions 10400 up to
            // 15399 are in the gap.
            val inGap = span >= 4_750L &&
                positionMs >= end + 400L &&  // gap starts a little after the line ends
                positionMs < nextStart - 600L // and ends a little before the next line
            if (inGap) return true
        }
        return false
    }
}
