/*
 * Fetches lyrics records from lrclib.net over HTTP and decodes the JSON into LrcLibRecord.
 * findBest first tries the exact get lookup and keeps its result only if it has synced or plain
 * lyrics. Otherwise it falls back to a free-text search, preferring a synced candidate over a
 * plain one. Both lookups swallow any failure, so callers get null or an empty list instead of
 * exceptions.
 */
package com.dralerix.yuno.core.network.api

import com.dralerix.yuno.core.network.Http
import java.net.URLEncoder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** lrclib.net 直连歌词源。 */
class LrcLibApi {

    /**
     * Unknown response fields are ignored, so extra keys don't make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val headers = mapOf(
        "Accept" to "application/json",
        // 带可联系的 UA
        "User-Agent" to "Yuno/1.0 (personal Apple Music client; contact@mail.example)",
    )

    /** 精确匹配：歌名 + 艺人 (+ 专辑) (+ 时长秒)。 */
    suspend fun get(
        artist: String,
        track: String,
        album: String? = null,
        durationSec: Long? = null,
    ): LrcLibRecord? = runCatching {
        val url = buildString {
            append("https://lrclib.net/api/get?artist_name=").append(enc(artist))
            append("&track_name=").append(enc(track))
            if (!album.isNullOrBlank()) append("&album_name=").append(enc(album))
            // Zero or negative durations are left out of the query rather than sent.
            if (durationSec != null && durationSec > 0) append("&duration=").append(durationSec)
        }
        json.decodeFromString<LrcLibRecord>(Http.get(url, headers))
    }.getOrNull()

    /** 模糊搜索；返回候选列表。 */
    suspend fun search(query: String): List<LrcLibRecord> = runCatching {
        val url = "https://lrclib.net/api/search?q=" + enc(query)
        json.decodeFromString<List<LrcLibRecord>>(Http.get(url, headers))
    }.getOrDefault(emptyList())

    /** 精确 → 模糊兜底 → 取第一个有内容的候选；都没有返回 null。 */
    suspend fun findBest(
        artist: String,
        track: String,
        album: String? = null,
        durationSec: Long? = null,
    ): LrcLibRecord? {
        get(artist, track, album, durationSec)
            ?.takeIf { !it.syncedLyrics.isNullOrBlank() || !it.plainLyrics.isNullOrBlank() }
            ?.let { return it }
        // Title comes before artist in the query, e.g. "Song Band".
        val candidates = search("$track $artist")
        return candidates.firstOrNull { !it.syncedLyrics.isNullOrBlank() }
            ?: candidates.firstOrNull { !it.plainLyrics.isNullOrBlank() }
    }

    /**
     * Form encoding turns spaces into plus signs, e.g. "A B" becomes "A+B".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
