/*
 * Looks up lyrics on the NetEase Cloud Music web API in two steps. searchSongId searches by title
 * and artist, scores up to five results and returns the best song ID as a string. getLyricText
 * takes such an ID and returns the raw lyric text. Both run on the IO dispatcher and share one
 * Json instance and header map. A network or decoding exception gives null instead of being
 * thrown.
 */
package com.dralerix.yuno.core.network.api

import com.dralerix.yuno.core.network.Http
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** 网易云歌词：搜索匹配歌曲 ID，再取 YRC 或 LRC。 */
object NetEaseLyricsApi {

    private const val UA =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

    /**
     * ignoreUnknownKeys lets the classes below declare only the fields read here, so extra
     * response fields are dropped instead of failing decoding.
     */
    val json = Json { ignoreUnknownKeys = true }

    val HEADERS = mapOf(
        "User-Agent" to UA,
        "Referer" to "https://music.163.com/",
        "Accept" to "application/json",
    )

    /**
     * Every field is nullable with a default, so a response missing any level still decodes, and
     * the missing levels become null.
     */
    @Serializable
    data class SearchResponse(val result: SearchResult? = null)

    @Serializable
    data class SearchResult(val songs: List<Song>? = null)

    @Serializable
    data class Song(
        val id: Long? = null,
        val name: String? = null,
        val duration: Long? = null,
        val artists: List<Artist>? = null,
    )

    @Serializable
    data class Artist(val name: String? = null)

    @Serializable
    data class LyricResponse(
        val lrc: LyricBlock? = null,
        val yrc: LyricBlock? = null,
    )

    @Serializable
    data class LyricBlock(val lyric: String? = null)

    /** 按 "标题 艺术家" 搜索，返回最匹配的网易云歌曲 ID。失败或无匹配返回 null。 */
    suspend fun searchSongId(title: String, artist: String, durationMs: Long): String? =
        withContext(Dispatchers.IO) {
            // The title and artist are joined with one space, and URL encoding makes spaces and
            // non-ASCII characters safe for the query string.
            val keyword = URLEncoder.encode("$title $artist", "UTF-8")
            val url = "https://music.163.com/api/search/get/web?s=$keyword&type=1&limit=5"
            val body = runCatching { Http.get(url, headers = HEADERS) }.getOrElse { return@withContext null }
            val parsed: SearchResponse = runCatching {
                json.decodeFromString<SearchResponse>(body)
            }.getOrElse { return@withContext null }
            val songs = parsed.result?.songs ?: emptyList()
            if (songs.isEmpty()) return@withContext null

            val wantTitle = title.trim()
            val wantArtist = artist.trim()
            // Only a strictly higher score replaces the best, so on a tie the earlier search
            // result wins.
            var bestScore = 0
            var bestId: String? = null
            for (s in songs) {
                val sTitle = s.name ?: ""
                val sArtist = s.artists?.firstOrNull()?.name ?: ""
                var score = 0
                // Containment needs both names non-blank, since every string contains the empty
                // string; a song whose title doesn't match is no candidate, whatever its artist.
                if (sTitle == wantTitle) score += 100
                else if (sTitle.isNotEmpty() && wantTitle.isNotEmpty() && (sTitle.contains(wantTitle) || wantTitle.contains(sTitle))) score += 60
                else continue
                if (sArtist.isNotEmpty() && wantArtist.isNotEmpty() && (sArtist.contains(wantArtist) || wantArtist.contains(sArtist))) score += 40
                val d = s.duration
                // Both durations are in milliseconds. For example, 210000 against 213500 differs
                // by 3500 and earns 30 points. A durationMs of 0 or less skips this check.
                if (durationMs > 0 && d != null && kotlin.math.abs(d - durationMs) < 5_000) score += 30
                if (score > bestScore) {
                    bestScore = score
                    // A winning song with a null id leaves bestId null, so the method returns null
                    // even if a lower-scored song had an ID.
                    bestId = s.id?.toString()
                }
            }
            // Every candidate has a title match, so the lowest score is 60. A match on exact
            // title, artist and duration scores 170.
            if (bestScore >= 40) bestId?.takeIf { it.isNotBlank() } else null
        }

    /** 获取歌词原文（YRC 优先，没有则 LRC）。 */
    suspend fun getLyricText(songId: String): String? = withContext(Dispatchers.IO) {
        val body = runCatching {
            Http.get(
                "https://music.163.com/api/song/lyric?id=$songId&lv=1&kv=1&tv=-1",
                headers = HEADERS,
            )
        }.getOrElse { return@withContext null }
        val parsed: LyricResponse = runCatching {
            json.decodeFromString<LyricResponse>(body)
        }.getOrElse { return@withContext null }
        // Blank text counts as absent. For example, a blank YRC with a non-blank LRC returns the
        // LRC, and if both are blank the result is null.
        parsed.yrc?.lyric?.takeIf { it.isNotBlank() } ?: parsed.lrc?.lyric?.takeIf { it.isNotBlank() }
    }
}
