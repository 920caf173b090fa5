/*
 * Obtains a playable HLS manifest URL for a song by posting its id to a web-playback endpoint with
 * a developer token and the stored media-user-token, then probing the returned asset URLs.
 * fetchStreamUrl builds the request, takes the assets of the first songList entry, ranks each URL
 * with flavorRank, and fetches up to four candidates with PROBE_HEADERS until one body starts with
 * #EXTM3U. flavorRank reads the global AudioQuality settings on every call, so the order follows
 * the current quality and Atmos flags. Every failure path, thrown or not, ends in null.
 */
package com.dralerix.yuno.core.network.api

import com.dralerix.yuno.core.network.AudioQuality
import com.dralerix.yuno.core.network.Http
import com.dralerix.yuno.core.network.Quality
import com.dralerix.yuno.core.network.YunoLog
import com.dralerix.yuno.core.network.auth.AuthStore
import com.dralerix.yuno.core.network.auth.DevTokenProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Leases an HLS stream URL for a track via the
 * `play.itunes.apple.com/WebObjects/MZPlay.woa/wa/webPlayback` endpoint.
 *
 * The asset URLs from `songList[0].assets` are ranked by flavor and probed
 * in order; the first one that answers with an HLS playlist is returned.
 */
class ApplePlaybackApi(
    private val auth: AuthStore,
    private val tokenProvider: DevTokenProvider,
) {
    /**
     * Lenient parsing that ignores unknown keys, so extra or loosely formatted fields in the
     * playback response do not make parsing fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Returns the HLS manifest URL, or null if the lookup failed / no media-user-token / etc. */
    suspend fun fetchStreamUrl(songId: String): String? {
        return runCatching {
            // Without a developer token or a non-blank media-user-token, the method returns null
            // before any network request is made.
            val dev = tokenProvider.developerToken() ?: return@runCatching null
            val mut = auth.cached.mediaUserToken.takeIf { it.isNotBlank() } ?: return@runCatching null
            val body = buildJsonObject {
                put("salableAdamId", songId)
                put("language", "en-US")
            }.toString()
            val headers = mapOf(
                "Authorization" to "Bearer $dev",
                "Media-User-Token" to mut,
                "Origin" to "https://music.apple.com",
            )
            val text = Http.postJson(
                "https://play.itunes.apple.com/WebObjects/MZPlay.woa/wa/webPlayback",
                body,
                headers,
            )
            val root = json.parseToJsonElement(text) as? JsonObject ?: return@runCatching null
            val songList = root["songList"] as? JsonArray
            // Only the first songList entry is used; an empty or missing list yields null.
            val first = songList?.firstOrNull() as? JsonObject ?: return@runCatching null
            val assets = first["assets"] as? JsonArray ?: return@runCatching null
            val assetObjects = assets.mapNotNull { it as? JsonObject }
            // Assets with no string URL are dropped, while a missing flavor is kept as null and
            // ranked 99 by flavorRank.
            val candidates = assetObjects.mapNotNull { obj ->
                val url = obj["URL"]?.let { (it as? JsonPrimitive)?.contentOrNull } ?: return@mapNotNull null
                val flavor = obj["flavor"]?.let { (it as? JsonPrimitive)?.contentOrNull }
                Triple(flavor, url, flavorRank(flavor))
            }.sortedBy { it.third }
            if (candidates.isEmpty()) {
                YunoLog.e("Lease", "songId=$songId: no asset URL")
                return@runCatching null
            }
            YunoLog.d("Lease", "songId=$songId assets=${assetObjects.size} flavors=${candidates.map { it.first }}")
            // Try up to 4 candidates in preference order; stop at the first HLS response.
            val sb = StringBuilder()
            for ((flavor, url) in candidates.take(4)) {
                // A probe that throws counts as null, is logged as ERR, and the loop moves on to
                // the next candidate.
                val r: String? = runCatching { Http.get(url, PROBE_HEADERS) }.getOrNull()
                val head = r?.trimStart()
                // Leading whitespace is trimmed so that a playlist starting with blank lines still
                // counts as HLS.
                val isM3u = head != null && head.startsWith("#EXTM3U")
                val sample = when {
                    r == null -> "ERR"
                    isM3u -> "HLS(${r.length}B) sample[${r.take(400).replace("\n", "\\n")}]"
                    else -> "NOT_HLS[${r.take(80).replace("\n", " ")}]"
                }
                // The log entry for each probe is collected in sb, so one log line covers every
                // attempt, whether a probe succeeds or all of them fail.
                sb.append(flavor).append('=').append(sample).append(" | ")
                if (isM3u) {
                    YunoLog.d("Lease", "songId=$songId probes: $sb")
                    return@runCatching url
                }
            }
            YunoLog.d("Lease", "songId=$songId probes: $sb")
            null
        }.getOrElse {
            YunoLog.e("Lease", "songId=$songId failed: ${it.message}")
            null
        }
    }

    private companion object {
        private val PROBE_HEADERS = mapOf(
            "User-Agent" to "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36",
            "Origin" to "https://music.apple.com",
            "Referer" to "https://music.apple.com/",
        )
    }

    /** Lower rank is preferred; Dolby flavors rank first only when Atmos is enabled. */
    private fun flavorRank(flavor: String?): Int {
        // For example, a null flavor gives 99, "32:ctrp64" gives 8 through the endsWith("64")
        // branch, and "28:ctrp256" gives 0.
        val f = flavor?.lowercase() ?: return 99
        return when {
            // These two exact matches compare the original string, not f, so they are
            // case-sensitive, unlike the substring checks below.
            flavor == "28:ctrp256" -> 0
            flavor == "30:cbcp256" -> 1
            // A Dolby flavor ties with "28:ctrp256" at rank 0, and the server order decides
            // between them.
            AudioQuality.dolbyAtmosEnabled &&
                (f.contains("atmos") || f.contains("dolby") || f.contains("ec3") || f.contains("ac4")) -> 0
            // Branch order matters: a flavor containing both "192" and "alac" ranks 2 or 3 here
            // and never reaches the lossless rank 4.
            f.contains("192") || f.contains("hires") ->
                if (AudioQuality.quality == Quality.HI_RES_LOSSLESS) 2 else 3
            f.contains("alac") || f.contains("lossless") -> 4
            f.endsWith("256") -> 6
            f.endsWith("64") -> 8
            else -> 50
        }
    }
}
