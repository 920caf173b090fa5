/*
 * Fetches Apple Music catalog, chart, recommendation, library and account data over HTTP and maps
 * the JSON replies into the app's model objects. Each public method builds a URL, gets headers
 * from headers(), sends the request through Http, and parses the body with the shared Json
 * instance. It then walks the tree with null-tolerant extension helpers and converts resources
 * through the resourceTo* mappers. A body that does not parse, or is not a JSON object, becomes a
 * null root, so most methods return an empty list or null instead of throwing. Only the two
 * library pagers and addAlbumToAppleLibrary catch exceptions thrown by Http itself.
 */
package com.dralerix.yuno.core.network.api

import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.AlbumDetail
import com.dralerix.yuno.core.model.Artist
import com.dralerix.yuno.core.model.Playlist
import com.dralerix.yuno.core.model.PlaylistDetail
import com.dralerix.yuno.core.model.SearchResults
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.network.Http
import com.dralerix.yuno.core.network.auth.AuthStore
import com.dralerix.yuno.core.network.auth.DevTokenProvider
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Apple Music API client. Catalog calls use the developer token; library and account calls
 * also send the user's Music-User-Token.
 */
class AppleMusicApi(
    private val auth: AuthStore,
    private val tokenProvider: DevTokenProvider,
) {
    /**
     * Only parseToJsonElement uses this instance, so isLenient is the setting that matters here:
     * it relaxes syntax checks when building the element tree.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Every catalog URL embeds this value, so a blank cached storefront falls back to "us".
     */
    private fun storefront(): String = auth.cached.storefront.ifBlank { "us" }

    /**
     * Headers are rebuilt on each call. Authorization is added only when the provider returns a
     * token. Music-User-Token is added only when requested and non-blank, so a user call without
     * it is still sent, just without the user header.
     */
    private suspend fun headers(useUserToken: Boolean): Map<String, String> = buildMap {
        tokenProvider.developerToken()?.let { put("Authorization", "Bearer $it") }
        if (useUserToken) auth.cached.mediaUserToken.takeIf { it.isNotBlank() }?.let { put("Music-User-Token", it) }
        put("Origin", "https://music.apple.com")
    }

    /**
     * The term is form-encoded by enc, while limit is inserted as-is.
     */
    suspend fun search(term: String, limit: Int = 12): SearchResults {
        val url = "https://api.music.apple.com/v1/catalog/${storefront()}/search?term=${enc(term)}&types=songs,albums,artists&limit=$limit"
        // A bad body or a missing "results" object both yield an empty SearchResults.
        val root = parse(Http.get(url, headers(false))) ?: return SearchResults()
        val results = root.obj("results") ?: return SearchResults()
        // Any absent section (songs, albums or artists) becomes an empty list, because toObjects
        // treats null as empty.
        val tracks = results.obj("songs")?.arr("data").toObjects().mapNotNull(::resourceToTrack)
        val albums = results.obj("albums")?.arr("data").toObjects().mapNotNull(::resourceToAlbum)
        val artists = results.obj("artists")?.arr("data").toObjects().mapNotNull(::resourceToArtist)
        return SearchResults(tracks, albums, artists)
    }

    suspend fun albumDetail(albumId: String): AlbumDetail? {
        // albumId is placed in the path unencoded. Passing include=tracks asks for the tracks
        // relationship read below.
        val url = "https://api.music.apple.com/v1/catalog/${storefront()}/albums/$albumId?include=tracks"
        val root = parse(Http.get(url, headers(false)))
        // A null root flows through arr and toObjects as an empty list, so a failed parse returns
        // null here.
        val data = root.arr("data").toObjects().firstOrNull() ?: return null
        val album = resourceToAlbum(data) ?: return null
        val tracks = data.obj("relationships")?.obj("tracks")?.arr("data").toObjects().mapNotNull(::resourceToTrack)
        return AlbumDetail(album, tracks)
    }

    suspend fun chartsAlbums(limit: Int = 12): List<Album> {
        val url = "https://api.music.apple.com/v1/catalog/${storefront()}/charts?types=albums&limit=$limit"
        val root = parse(Http.get(url, headers(false)))
        // "results.albums" is an array of chart groups, each with its own data array. flatMap
        // joins them in order and does not drop duplicates.
        val charts = root.obj("results")?.arr("albums") ?: return emptyList()
        return charts.toObjects().flatMap { it.arr("data").toObjects() }.mapNotNull(::resourceToAlbum)
    }

    /** Best-effort preview URL for a song. */
    suspend fun songPreviewUrl(songId: String): String? {
        val url = "https://api.music.apple.com/v1/catalog/${storefront()}/songs/$songId"
        val root = parse(Http.get(url, headers(false)))
        val data = root.arr("data").toObjects().firstOrNull() ?: return null
        // Only the first preview's url is returned. It is null if there are no previews or the
        // song is missing.
        return data.obj("attributes")?.arr("previews").toObjects().firstOrNull()?.str("url")
    }

    /** Recently-played music tracks (user). [limit] maps to Apple's `?limit=`. */
    suspend fun recentlyPlayedTracks(limit: Int = 12): List<Track> {
        val url = "https://api.music.apple.com/v1/me/recent/played/tracks?limit=$limit"
        val root = parse(Http.get(url, headers(true)))
        return root.arr("data").toObjects().mapNotNull(::resourceToTrack)
    }

    /**
     * User recommendations as albums and playlists. The API nests content inside module
     * `data` arrays, so walk the tree collecting album/playlist resources, then dedupe by id and cap
     * at 12.
     */
    suspend fun recommendations(): Pair<List<Album>, List<Playlist>> {
        val root = parse(Http.get("https://api.music.apple.com/v1/me/recommendations", headers(true)))
        val albums = mutableListOf<Album>()
        val playlists = mutableListOf<Playlist>()
        // Each top-level module starts the walk at depth 0.
        for (mod in root.arr("data").toObjects()) dig(mod, albums, playlists, 0)
        // distinctBy keeps the first occurrence of each id, then each list is capped at 12.
        return albums.distinctBy { it.id }.take(12) to playlists.distinctBy { it.id }.take(12)
    }

    private fun dig(node: JsonElement?, albums: MutableList<Album>, playlists: MutableList<Playlist>, depth: Int) {
        // The depth cap bounds recursion. A resource more than 6 levels below its module, counting
        // arrays and objects alike, is never reached.
        if (node == null || depth > 6) return
        when (node) {
            is JsonArray -> node.forEach { dig(it, albums, playlists, depth + 1) }
            is JsonObject -> {
                // Requiring "attributes" skips bare type/id references, even ones that have a
                // catalog relationship.
                when (node.str("type")) {
                    "albums" -> if (node["attributes"] != null) resourceToAlbum(node)?.let(albums::add)
                    "playlists" -> if (node["attributes"] != null) resourceToPlaylist(node)?.let(playlists::add)
                }
                // The walk also descends into a matched resource's own fields, so resources nested
                // inside it are collected too.
                node.values.forEach { dig(it, albums, playlists, depth + 1) }
            }
            else -> {}
        }
    }

    /** Logged-in user's library songs. Follows `next` up to 5 pages / [maxItems]. */
    suspend fun librarySongs(maxItems: Int = 300): List<Track> {
        val out = mutableListOf<Track>()
        var url: String? = "https://api.music.apple.com/v1/me/library/songs?limit=100&include=catalog"
        var pages = 0
        // At most 5 pages of 100 are fetched. maxItems is only checked before each page, so the
        // result can exceed it. With maxItems = 150, page 1 gives 100 (< 150), page 2 gives 200,
        // and then the loop stops.
        while (url != null && out.size < maxItems && pages < 5) {
            // A thrown exception or an unparseable page ends paging but keeps the items already
            // gathered.
            val root = try { parse(Http.get(url, headers(true))) } catch (_: Throwable) { break } ?: break
            root.arr("data").toObjects().mapNotNull(::resourceToTrack).forEach(out::add)
            val next = root.str("next")
            // "next" is a path relative to the API host, so it is prefixed with the host.
            url = if (next.isNullOrBlank()) null else "https://api.music.apple.com$next"
            pages++
        }
        // Dedupe runs after paging, so the returned count can fall below what was fetched.
        return out.distinctBy { it.id }
    }

    /** Logged-in user's library albums. Follows `next` up to 5 pages / [maxItems]. */
    suspend fun libraryAlbums(maxItems: Int = 300): List<Album> {
        val out = mutableListOf<Album>()
        var url: String? = "https://api.music.apple.com/v1/me/library/albums?limit=100&include=catalog"
        var pages = 0
        // Same paging rules as librarySongs: up to 5 pages, maxItems checked before each fetch,
        // errors stop the loop.
        while (url != null && out.size < maxItems && pages < 5) {
            val root = try { parse(Http.get(url, headers(true))) } catch (_: Throwable) { break } ?: break
            root.arr("data").toObjects().mapNotNull(::resourceToAlbum).forEach(out::add)
            val next = root.str("next")
            url = if (next.isNullOrBlank()) null else "https://api.music.apple.com$next"
            pages++
        }
        return out.distinctBy { it.id }
    }

    /** Logged-in user's library playlists, deduped by id. */
    suspend fun libraryPlaylists(limit: Int = 100): List<Playlist> {
        // A single request with no paging, so at most one page of results.
        val root = parse(Http.get("https://api.music.apple.com/v1/me/library/playlists?limit=$limit", headers(true)))
        return root.arr("data").toObjects().mapNotNull(::resourceToPlaylist).distinctBy { it.id }
    }

    /** Recently added library items, filtered to albums. */
    suspend fun recentlyAddedAlbums(limit: Int = 25): List<Album> {
        val root = parse(Http.get("https://api.music.apple.com/v1/me/library/recently-added?limit=$limit&include=catalog", headers(true)))
        // Recently-added items mix resource types, so only those typed "albums" are mapped.
        return root.arr("data").toObjects()
            .filter { it.str("type") == "albums" }
            .mapNotNull(::resourceToAlbum)
    }

    /** Full library playlist detail, including tracks when Apple exposes them. */
    suspend fun libraryPlaylistDetail(playlistId: String): PlaylistDetail? {
        val root = parse(Http.get("https://api.music.apple.com/v1/me/library/playlists/$playlistId?include=tracks", headers(true)))
        val data = root.arr("data").toObjects().firstOrNull() ?: return null
        val playlist = resourceToPlaylist(data) ?: return null
        // A missing tracks relationship gives an empty track list, not a null detail.
        val tracks = data.obj("relationships")?.obj("tracks")?.arr("data")
            .toObjects()
            .mapNotNull(::resourceToTrack)
        return PlaylistDetail(playlist, tracks)
    }

    /**
     * Success means postJson returned without throwing; the response body is ignored. Any
     * Throwable yields false.
     */
    suspend fun addAlbumToAppleLibrary(albumId: String): Boolean = try {
        Http.postJson(
            "https://api.music.apple.com/v1/me/library?ids[albums]=$albumId",
            "{}",
            headers(true),
        )
        true
    } catch (_: Throwable) {
        false
    }

    /** Apple Music subscription/account signals. */
    suspend fun accountInfo(): AppleAccountInfo? {
        // Returns null only when the body does not parse; a missing meta section still yields an
        // info object.
        val root = parse(Http.get("https://api.music.apple.com/v1/me/account?meta=subscription", headers(true))) ?: return null
        val subscription = root.obj("meta")?.obj("subscription")
        return AppleAccountInfo(
            subscriptionActive = subscription?.bool("active") == true,
            storefront = subscription?.str("storefront"),
        )
    }

    // ---- tree navigation helpers ----
    private fun parse(body: String): JsonObject? = try {
        // Parse errors and top-level arrays or primitives both become null.
        json.parseToJsonElement(body) as? JsonObject
    } catch (_: Throwable) { null }

    /**
     * Non-object elements are dropped, and a null array yields an empty list.
     */
    private fun JsonArray?.toObjects(): List<JsonObject> =
        this?.mapNotNull { it as? JsonObject }.orEmpty()

    /**
     * These helpers accept a null receiver and return null on a missing key or wrong JSON type, so
     * call chains never throw.
     */
    private fun JsonObject?.obj(k: String): JsonObject? = this?.get(k) as? JsonObject
    private fun JsonObject?.arr(k: String): JsonArray? = this?.get(k) as? JsonArray
    /**
     * contentOrNull yields null for JSON null and the literal text for numbers or booleans.
     */
    private fun JsonObject?.str(k: String): String? = (this?.get(k) as? JsonPrimitive)?.contentOrNull
    private fun JsonObject?.bool(k: String): Boolean? = (this?.get(k) as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject?.long(k: String): Long? = (this?.get(k) as? JsonPrimitive)?.longOrNull
    private fun JsonObject?.int(k: String): Int? = (this?.get(k) as? JsonPrimitive)?.intOrNull

    /**
     * Fills the size template. For example, "…/{w}x{h}bb.jpg" with size 632 becomes
     * "…/632x632bb.jpg". Missing artwork gives "".
     */
    private fun artworkUrl(attrs: JsonObject, size: Int = 632): String =
        (attrs.obj("artwork")?.str("url") ?: "")
            .replace("{w}", size.toString()).replace("{h}", size.toString())

    /**
     * Library resources fetched with include=catalog carry a catalog entry. Its attributes and id
     * are preferred, so library items map to catalog ids when available.
     */
    private fun resourceToTrack(res: JsonObject): Track? {
        val cat = res.obj("relationships")?.obj("catalog")?.arr("data")?.toObjects()?.firstOrNull()
        val attrs = cat?.obj("attributes") ?: res.obj("attributes") ?: return null
        val play = attrs.obj("playParams")
        // The id is chosen in this order: catalog id, playParams catalogId, playParams id,
        // resource id. If all are absent, the track is dropped.
        val id = cat?.str("id") ?: play?.str("catalogId") ?: play?.str("id") ?: res.str("id") ?: return null
        return Track(
            id = id,
            title = attrs.str("name") ?: "",
            artist = attrs.str("artistName") ?: "",
            album = attrs.str("albumName") ?: "",
            artworkUrl = artworkUrl(attrs),
            durationMs = attrs.long("durationInMillis") ?: 0,
        )
    }

    private fun resourceToAlbum(res: JsonObject): Album? {
        val cat = res.obj("relationships")?.obj("catalog")?.arr("data")?.toObjects()?.firstOrNull()
        val attrs = cat?.obj("attributes") ?: res.obj("attributes") ?: return null
        val play = attrs.obj("playParams")
        // Same id precedence as resourceToTrack.
        val id = cat?.str("id") ?: play?.str("catalogId") ?: play?.str("id") ?: res.str("id") ?: return null
        return Album(
            id = id,
            title = attrs.str("name") ?: "",
            artist = attrs.str("artistName") ?: "",
            artworkUrl = artworkUrl(attrs),
            releaseDate = attrs.str("releaseDate") ?: "",
            trackCount = attrs.int("trackCount") ?: 0,
            genreName = attrs.arr("genreNames")?.firstOrNull()?.jsonPrimitive?.contentOrNull ?: "",
            editorialNotes = attrs.obj("editorialNotes")?.str("short") ?: "",
            url = attrs.str("url") ?: "",
        )
    }

    /**
     * Unlike tracks and albums, the name is required and a missing id becomes "". Artwork uses
     * size 400.
     */
    private fun resourceToArtist(res: JsonObject): Artist? {
        val attrs = res.obj("attributes") ?: return null
        return Artist(
            id = res.str("id") ?: "",
            name = attrs.str("name") ?: return null,
            artworkUrl = artworkUrl(attrs, 400),
            genre = attrs.arr("genreNames")?.firstOrNull()?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    private fun resourceToPlaylist(res: JsonObject): Playlist? {
        val attrs = res.obj("attributes") ?: return null
        return Playlist(
            id = res.str("id") ?: "",
            name = attrs.str("name") ?: return null,
            curator = attrs.str("curatorName") ?: "",
            artworkUrl = artworkUrl(attrs),
            trackCount = attrs.int("trackCount") ?: 0,
        )
    }

    /**
     * Form encoding is used, so a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
