/*
 * Holds one timed word of a lyric line.
 */
package com.dralerix.yuno.core.model

/**
 * Times are in milliseconds; in SampleLyrics each word's endMs equals the next word's startMs.
 */
data class Word(val text: String, val startMs: Long, val endMs: Long)
