package com.dralerix.yuno.data.repository

import com.dralerix.yuno.core.model.LyricLine
import com.dralerix.yuno.core.model.Word
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** LyricsRepository's rules on parsed lines: phrase spacing and the timeline check. */
class LyricsRulesTest {

    private fun line(vararg w: Word) = LyricLine(w.first().startMs, w.toList())
    private fun starts(vararg s: Long) = s.map { LyricLine(it, listOf(Word("x", it, it + 100))) }

    @Test fun phraseSpacingBetweenCjkWordsAfterSilenceOrPunctuation() {
        val lines = listOf(
            line(Word("你", 0, 100), Word("好", 400, 500), Word("吗", 799, 800)),
            line(Word("走了。", 1000, 1100), Word("来", 1100, 1200), Word("，", 1200, 1300), Word("去", 1300, 1400)),
            line(Word("hello", 0, 100), Word("world", 900, 1000), Word("你", 2000, 2100)),
            line(Word("独", 0, 100)),
        )
        val spaced = lines.withPhraseSpacing()
        // A 300 ms silence counts, 299 ms doesn't.
        assertEquals("你 好吗", spaced[0].plainText)
        // 。 is CJK punctuation; the full-width comma is outside the CJK ranges, so no break after it.
        assertEquals("走了。 来，去", spaced[1].plainText)
        // Latin words keep their own spacing.
        assertEquals("helloworld你", spaced[2].plainText)
        assertEquals(lines[3], spaced[3])
        assertEquals(spaced, spaced.withPhraseSpacing())
    }

    @Test fun timelineFaults() {
        assertFalse(emptyList<LyricLine>().isValidTimeline(60_000))
        assertEquals("empty", emptyList<LyricLine>().timelineFaultReason(60_000))
        assertEquals("all_zero", starts(0, 0, 0).timelineFaultReason(60_000))
        // 10% grace over the duration, and an unknown duration skips the check.
        assertTrue(starts(1_000, 110_000).isValidTimeline(100_000))
        assertEquals("over_duration", starts(1_000, 110_001).timelineFaultReason(100_000))
        assertTrue(starts(1_000, 500_000).isValidTimeline(0))
        // Backward jumps up to 500 ms are jitter.
        assertTrue(starts(5_000, 4_500, 6_000).isValidTimeline(60_000))
        assertFalse(starts(5_000, 4_499).isValidTimeline(60_000))
        assertEquals("inverted", starts(5_000, 4_499).timelineFaultReason(60_000))
    }
}
