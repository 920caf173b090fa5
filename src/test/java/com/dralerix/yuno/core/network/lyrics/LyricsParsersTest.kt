package com.dralerix.yuno.core.network.lyrics

import android.app.Application
import com.dralerix.yuno.core.model.Word
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The parsers' rules; TTML needs Android's XmlPullParser, hence Robolectric (with a bare Application). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LyricsParsersTest {

    @Test fun ttmlTimesAgentsAndBackgroundLines() {
        val ttml = """
            <tt xmlns="http://www.w3.org/ns/ttml" xmlns:ttm="http://www.w3.org/ns/ttml#metadata"><body><div>
            <p begin="00:10.25" ttm:agent="v2-background">line level</p>
            <p begin="1.5s" end="00:03.000" ttm:agent="v1"><span begin="1.5" end="2">Hel</span><span begin="2" end="00:00:02.750">lo</span></p>
            <p begin="4000ms" end="6s"><span ttm:role="x-bg" begin="4s">ooh</span></p>
            </div></body></tt>
        """.trimIndent()
        val lines = LyricsParser.parseTtml(ttml)!!
        // Sorted by start; span times in seconds, m:s, h:m:s and ms forms.
        assertEquals(listOf(1500L, 4000L, 10250L), lines.map { it.startMs })
        assertEquals(listOf(Word("Hel", 1500, 2000), Word("lo", 2000, 2750)), lines[0].words)
        assertEquals("v1", lines[0].agent)
        assertFalse(lines[0].isBackground)
        // A span without an end lasts 300 ms; x-bg role and a "background" agent both mark background.
        assertEquals(Word("ooh", 4000, 4300), lines[1].words.single())
        assertTrue(lines[1].isBackground && lines[2].isBackground)
        // Loose text is a line-level line; without an end it lasts 3 s.
        assertTrue(lines[2].isLineLevel)
        assertEquals(Word("line level", 10250, 13250), lines[2].words.single())
        assertEquals(3_723_500L, LyricsParser.parseTimeMs("1:02:03.5"))
        assertEquals(12L, LyricsParser.parseTimeMs("12.7ms"))
        assertNull(LyricsParser.parseTimeMs("soon"))
        assertNull(LyricsParser.parseTtml("<tt><body></body></tt>"))
        assertNull(LyricsParser.parseTtml("<tt><p begin=\"1s\">broken"))
    }

    @Test fun lrcLinesAndEnhancedWords() {
        val plain = LyricsParser.parseLrc("[ti:Song]\n[00:07]again\n[00:01.5]first\n[00:03.05][00:05]twice\n[00:04.00]   ")!!
        assertFalse(plain.wordLevel)
        // One line per tag, sorted; a whole line is one word stretched to the next start (6 s after the last).
        assertEquals(listOf(1500L, 3050L, 5000L, 7000L), plain.lines.map { it.startMs })
        assertEquals(Word("twice", 3050, 5000), plain.lines[1].words.single())
        assertEquals(Word("again", 7000, 13000), plain.lines[3].words.single())
        assertTrue(plain.lines.all { it.isLineLevel })

        val enhanced = LyricsParser.parseLrc("[00:10.00]<00:10.00>Hi <00:10.50>there<00:11.20>\n[00:20.00][00:30.00]<00:20.00>a<00:20.4>b")!!
        assertTrue(enhanced.wordLevel)
        val (hi, a20, a30) = enhanced.lines
        // The trailing empty segment is dropped; the last word gets 300 ms.
        assertEquals(listOf(Word("Hi ", 10000, 10500), Word("there", 10500, 10800)), hi.words)
        assertFalse(hi.isLineLevel)
        assertEquals(listOf(Word("a", 20000, 20400), Word("b", 20400, 20700)), a20.words)
        // A second line tag shifts the same words to its time.
        assertEquals(listOf(Word("a", 30000, 30400), Word("b", 30400, 30700)), a30.words)
        assertNull(LyricsParser.parseLrc("no tags here"))
    }

    @Test fun yrcLinesTakeTheNextStartAsTheirEnd() {
        val yrc = """
            {"t":5000,"c":[{"tx":"b"}],"d":900}
            {"t":1000,"c":[{"tx":"a "},{"tx":"x"}]}
            not json
            {"t":5000,"c":[{"tx":" "}]}
            {"c":[{"tx":"no start"}]}
        """.trimIndent()
        val lines = NetEaseYrcParser.parse(yrc)!!
        // Sorted by t; blank and untimed lines are dropped; without a later start a line lasts 4 s.
        assertEquals(listOf(Word("a x", 1000, 5000)), lines[0].words)
        assertEquals(listOf(Word("b", 5000, 9000)), lines[1].words)
        assertEquals(2, lines.size)
        assertTrue(lines.none { it.isBackground })
        assertNull(NetEaseYrcParser.parse("  "))
        assertNull(NetEaseYrcParser.parse("{\"t\":1,\"c\":[{\"tx\":\"\"}]}"))
    }
}
