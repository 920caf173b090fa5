/*
 * Finds time-synced lyrics for a track by trying an in-memory LRU, raw files in cacheDir, Apple
 * TTML, LRCLIB and NetEase in that order, and returns the first result whose timeline passes
 * isValidTimeline. Each fetched source's raw text is saved as the track id plus an extension
 * naming the source, so readCache can parse it again with the matching parser. LyricsSourcePref
 * decides which sources are tried and which cached results may be served. A rejected timeline is
 * logged with timelineFaultReason, and its cache file is deleted.
 */
package com.dralerix.yuno.data.repository

import android.util.LruCache

import com.dralerix.yuno.core.model.LyricLine
import com.dralerix.yuno.core.model.Lyrics
import com.dralerix.yuno.core.model.LyricsSource
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.network.LyricsSourcePref
import com.dralerix.yuno.core.network.YunoLog
import com.dralerix.yuno.core.network.api.AppleLyricsApi
import com.dralerix.yuno.core.network.api.LrcLibApi
import com.dralerix.yuno.core.network.api.NetEaseLyricsApi
import com.dralerix.yuno.core.network.lyrics.LyricsParser
import com.dralerix.yuno.core.network.lyrics.NetEaseYrcParser

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LyricsRepository(
    private val appleLyrics: AppleLyricsApi,
    private val lrcLib: LrcLibApi,
    private val cacheDir: File,
) {
    /**
     * Keyed by track id and holding up to 48 entries, it only receives lyrics that passed the
     * timeline check.
     */
    private val memory = LruCache<String, Lyrics>(48)

    suspend fun getLyrics(track: Track): Lyrics? = withContext(Dispatchers.IO) {
        val mode = LyricsSourcePref.mode
        // A memory hit is served only if the current preference still allows its source; otherwise
        // lookup falls through, so a preference change needs no cache clearing.
        memory.get(track.id)?.let { cached ->
            if (LyricsSourcePref.allows(cached.source)) return@withContext cached
        }
        // Passing the duration enables the over-duration check, and readCache deletes any file
        // that fails instead of returning it.
        readCache(track.id, durationMs = track.durationMs)?.let {
            if (it.validTimeline && LyricsSourcePref.allows(it.source)) {
                memory.put(track.id, it)
                return@withContext it
            }
        }

        // Only LRCLIB_ONLY skips Apple; runCatching turns network failures into null, so they fall
        // through to the next source.
        if (mode != LyricsSourcePref.Mode.LRCLIB_ONLY) {
            runCatching { appleLyrics.fetchTtml(track.id) }.getOrNull()?.takeIf { it.isNotBlank() }?.let { ttml ->
                LyricsParser.parseTtml(ttml)?.takeIf { it.isNotEmpty() }?.let { lines ->
                    val lyrics = Lyrics(track.id, lines.withPhraseSpacing(), LyricsSource.APPLE_TTML)
                    if (lyrics.lines.isValidTimeline(track.durationMs)) {
                        // The raw TTML is stored rather than parsed lines, so readCache rebuilds
                        // the same result, phrase spacing included.
                        writeCache(track.id, "ttml", ttml)
                        memory.put(track.id, lyrics)
                        return@withContext lyrics
                    } else {
                        YunoLog.d("Lyrics", "Apple TTML timeline invalid for ${track.id} (reason=${lyrics.lines.timelineFaultReason(track.durationMs)})")
                        deleteBadCache(track.id, "ttml")
                    }
                }
            }
        }
        // APPLE_ONLY ends here; every other mode goes on to LRCLIB and then NetEase.
        if (mode == LyricsSourcePref.Mode.APPLE_ONLY) return@withContext null

        // LRCLIB takes seconds: 215000 ms becomes 215, while anything under 1000 ms gives 0 and is
        // sent as null, as is a blank album.
        val duration = (track.durationMs / 1000L).takeIf { it > 0 }
        val lrc = runCatching { lrcLib.findBest(track.artist, track.title, track.album.takeIf { it.isNotBlank() }, duration) }
            .getOrNull()
        if (!lrc?.syncedLyrics.isNullOrBlank()) {
            val parsed = LyricsParser.parseLrc(lrc.syncedLyrics)
            if (parsed != null && parsed.lines.isNotEmpty()) {
                // This word-level choice is repeated by readCache when it reloads the .lrc file.
                val src = if (parsed.wordLevel) LyricsSource.LRCLIB_ENHANCED else LyricsSource.LRCLIB_LRC
                val lyrics = Lyrics(track.id, parsed.lines.withPhraseSpacing(), src)
                if (lyrics.lines.isValidTimeline(track.durationMs)) {
                    writeCache(track.id, "lrc", lrc.syncedLyrics)
                    memory.put(track.id, lyrics)
                    return@withContext lyrics
                } else {
                    YunoLog.d("Lyrics", "LRCLIB timeline invalid for ${track.id} (reason=${lyrics.lines.timelineFaultReason(track.durationMs)})")
                    deleteBadCache(track.id, "lrc")
                }
            }
        }

        // A failed search exits only the runCatching block with null, so no lyrics text is
        // requested.
        val raw = runCatching {
            val songId = NetEaseLyricsApi.searchSongId(track.title, track.artist, track.durationMs)
                ?: return@runCatching null
            NetEaseLyricsApi.getLyricText(songId)
        }.getOrNull()
        if (raw.isNullOrBlank()) return@withContext null
        // NetEase returns either YRC (JSON, word-timed) or plain LRC text
        val netEaseLines = if (raw.trimStart().startsWith("{")) NetEaseYrcParser.parse(raw) else LyricsParser.parseLrc(raw)?.lines
        if (netEaseLines.isNullOrEmpty()) return@withContext null
        val lyrics = Lyrics(track.id, netEaseLines.withPhraseSpacing(), LyricsSource.NETEASE)
        if (lyrics.lines.isValidTimeline(track.durationMs)) {
            writeCache(track.id, "netease", raw)
            memory.put(track.id, lyrics)
            return@withContext lyrics
        } else {
            YunoLog.d("Lyrics", "NetEase timeline invalid for ${track.id} (reason=${lyrics.lines.timelineFaultReason(track.durationMs)})")
            deleteBadCache(track.id, "netease")
        }
        null
    }

    /**
     * Tries the ttml, lrc and netease files in that fixed order and returns the first that parses
     * non-empty with a valid timeline. A file that parses but fails validation is deleted before
     * the next is tried. An unparsable file stays.
     */
    private fun readCache(songId: String, durationMs: Long = 0L): Lyrics? {
        val ttml = File(cacheDir, "$songId.ttml")
        if (ttml.isFile) {
            val lines = LyricsParser.parseTtml(ttml.readText())
            if (!lines.isNullOrEmpty()) {
                val lyrics = Lyrics(songId, lines.withPhraseSpacing(), LyricsSource.APPLE_TTML, lines.isValidTimeline(durationMs))
                if (lyrics.validTimeline) return lyrics
                else deleteBadCache(songId, "ttml")
            }
        }
        val lrc = File(cacheDir, "$songId.lrc")
        if (lrc.isFile) {
            val parsed = LyricsParser.parseLrc(lrc.readText())
            if (parsed != null && parsed.lines.isNotEmpty()) {
                val src = if (parsed.wordLevel) LyricsSource.LRCLIB_ENHANCED else LyricsSource.LRCLIB_LRC
                val lyrics = Lyrics(songId, parsed.lines.withPhraseSpacing(), src, parsed.lines.isValidTimeline(durationMs))
                if (lyrics.validTimeline) return lyrics
                else deleteBadCache(songId, "lrc")
            }
        }
        val ne = File(cacheDir, "$songId.netease")
        if (ne.isFile) {
            val raw = ne.readText()
            val lines = if (raw.trimStart().startsWith("{")) NetEaseYrcParser.parse(raw) else LyricsParser.parseLrc(raw)?.lines
            if (!lines.isNullOrEmpty()) {
                val lyrics = Lyrics(songId, lines.withPhraseSpacing(), LyricsSource.NETEASE, lines.isValidTimeline(durationMs))
                if (lyrics.validTimeline) return lyrics
                else deleteBadCache(songId, "netease")
            }
        }
        return null
    }

    /**
     * Errors are swallowed, so the lyrics are still returned but left uncached. mkdirs creates
     * cacheDir on first write.
     */
    private fun writeCache(songId: String, ext: String, content: String) {
        runCatching {
            cacheDir.mkdirs()
            File(cacheDir, "$songId.$ext").writeText(content)
        }
    }

    private fun deleteBadCache(songId: String, ext: String) {
        runCatching {
            File(cacheDir, "$songId.$ext").delete()
        }
    }
}

/**
 * 词间距修补：行内按静音间隔 [PHRASE_GAP_MS] 或标点断句，补短语分隔空格。
 * - 静音或前词以标点结尾，且两侧都是 CJK 字符时才加空格（拉丁本就有词间空格）
 * - 词文本已带前/尾空格不补，幂等
 */
internal fun List<LyricLine>.withPhraseSpacing(): List<LyricLine> =
    map { line ->
        if (line.words.size < 2) return@map line
        // Each word is compared with the original previous word, so a space inserted before it
        // does not change how the next pair is judged.
        val fixed = line.words.mapIndexed { i, w ->
            if (i == 0) return@mapIndexed w
            val prev = line.words[i - 1]
            // A space already present on either side leaves the pair alone, which makes a second
            // pass a no-op.
            if (prev.text.endsWith(" ") || w.text.startsWith(" ")) return@mapIndexed w
            // Example: the previous word ends at 1200 ms and this one starts at 1500 ms, so the
            // 300 ms gap equals PHRASE_GAP_MS and counts as a break.
            val gapBreak = (w.startMs - prev.endMs) >= PHRASE_GAP_MS
            val punct = prev.text.isNotEmpty() && prev.text.last() in PHRASE_PUNCT
            // Both touching characters must be CJK, so Latin words never get an extra space.
            val cjk = prev.text.lastOrNull()?.let { isCjk(it) } == true &&
                w.text.firstOrNull()?.let { isCjk(it) } == true
            if ((gapBreak || punct) && cjk) w.copy(text = " " + w.text) else w
        }
        line.copy(words = fixed)
    }

/**
 * Covers CJK Unified Ideographs, Extension A, Compatibility Ideographs, and CJK Symbols and
 * Punctuation.
 */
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
internal fun List<LyricLine>.isValidTimeline(durationMs: Long, lines: List<LyricLine> = this): Boolean {
    // Example for a 200000 ms track: the limit is 200000 * 11 / 10 = 220000, so a line at 221000
    // fails. Lines at 10000 then 9600 pass (-400), but 10000 then 9400 fail (-600).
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
internal fun List<LyricLine>.timelineFaultReason(
    durationMs: Long,
    lines: List<LyricLine> = this,
): String = when {
    // The checks run in the same order as isValidTimeline, so the first match is the reason for
    // rejection, and a valid list yields unknown.
    lines.isEmpty() -> "empty"
    lines.all { it.startMs == 0L } -> "all_zero"
    durationMs > 0 && lines.any { it.startMs > durationMs * 11 / 10 } -> "over_duration"
    lines.zipWithNext().any { (a, b) -> b.startMs - a.startMs < -500L } -> "inverted"
    else -> "unknown"
}
