package com.dralerix.yuno.core.network.api

import com.dralerix.yuno.core.network.Http
import com.dralerix.yuno.core.network.auth.AuthStore
import com.dralerix.yuno.core.network.auth.DevTokenProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fetches TTML lyrics for a song from Apple Music's catalog API.
 *
 * Apple exposes lyrics behind two endpoints:
 *   - /v1/catalog/{storefront}/songs/{id}/syllable-lyrics  — word-timed
 *   - /v1/catalog/{storefront}/songs/{id}/lyrics           — line-timed
 *
 * The TTML is read from `data[0].attributes.ttml`. The storefront falls back
 * to "us" when none is cached, and a `Media-User-Token` header is sent when
 * one is available.
 */
class AppleLyricsApi(
    private val auth: AuthStore,
    private val tokenProvider: DevTokenProvider,
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Returns the TTML document body for `songId`, or null. */
    suspend fun fetchTtml(songId: String): String? {
        // Word-timed lyrics are preferred. The line-timed endpoint is tried only when the syllable
        // request yields null.
        val syllable = fetch(songId, "syllable-lyrics")
        if (syllable != null) return syllable
        return fetch(songId, "lyrics")
    }

    private suspend fun fetch(songId: String, endpoint: String): String? {
        // Any exception from token lookup, the request or parsing becomes null, so a failed
        // syllable fetch still falls through to line-timed lyrics.
        return runCatching {
            // Without a developer token, no request is made.
            val token = tokenProvider.developerToken() ?: return@runCatching null
            // A blank storefront becomes "us", e.g. .../v1/catalog/us/songs/123/lyrics.
            val storefront = auth.cached.storefront.ifBlank { "us" }
            val url = "https://amp-api.music.apple.com/v1/catalog/$storefront/songs/" +
                "$songId/$endpoint"
            val headers = buildMap<String, String> {
                put("Authorization", "Bearer $token")
                put("Origin", "https://music.apple.com")
                // The header is sent only when the cached token is non-blank.
                auth.cached.mediaUserToken.takeIf { it.isNotBlank() }?.let {
                    put("Media-User-Token", it)
                }
            }
            val body = Http.get(url, headers)
            val root = json.parseToJsonElement(body) as? JsonObject ?: return@runCatching null
            // A missing or mistyped level (no data, an empty array, no attributes or no ttml)
            // yields null.
            val data = root["data"] as? JsonArray
            val first = data?.firstOrNull() as? JsonObject
            val attrs = first?.get("attributes") as? JsonObject
            attrs?.get("ttml")?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }
}
