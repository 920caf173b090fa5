/*
 * Holds three fixed timed lyric lines and a timeline built from them, as sample synced lyrics.
 */
package com.dralerix.yuno.core.model

object SampleLyrics {
    /**
     * Each line starts at its first word's start and words follow back to back in 200 ms steps, so
     * line one runs 1000 to 2600 ms and leaves a 400 ms gap before 3000.
     */
    val lines = listOf(
        LyricLine(1000, listOf(Word("终", 1000, 1200), Word("于", 1200, 1400), Word("做", 1400, 1600), Word("了", 1600, 1800), Word("这", 1800, 2000), Word("个", 2000, 2200), Word("决", 2200, 2400), Word("定", 2400, 2600))),
        LyricLine(3000, listOf(Word("别", 3000, 3200), Word("人", 3200, 3400), Word("怎", 3400, 3600), Word("么", 3600, 3800), Word("说", 3800, 4000), Word("我", 4000, 4200), Word("不", 4200, 4400), Word("理", 4400, 4600))),
        LyricLine(5000, listOf(Word("只", 5000, 5200), Word("要", 5200, 5400), Word("你", 5400, 5600), Word("也", 5600, 5800), Word("一", 5800, 6000), Word("样", 6000, 6200), Word("的", 6200, 6400), Word("肯", 6400, 6600), Word("定", 6600, 6800)))
    )

    /**
     * Must stay below lines: object properties initialize in declaration order, so lines would
     * still be null here otherwise.
     */
    val timeline = LyricsTimeline(lines)
}
