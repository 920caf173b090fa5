// Stand-in for every outside server the app talks to, on one local port: Apple Music's API
// (api.music.apple.com, amp-api.music.apple.com), the web player's page that carries the developer
// token (music.apple.com), the playback lease and licence (play.itunes.apple.com), Widevine
// provisioning (www.googleapis.cn), LRCLIB (lrclib.net), NetEase (music.163.com), and the CDNs for
// HLS audio and artwork. `Http` sends https://<host>/<path> here as /<host>/<path> when the system
// property `yuno.stubServer` holds [StubServer.baseUrl]. Data: catalog.json beside this file.
package com.dralerix.yuno.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class StubServer {
    private class Answer(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val data = Json.parseToJsonElement(resource("catalog.json").decodeToString()).jsonObject
    private val library = data.obj("library")
    private val tone = resource("tone.ts")
    private val art = resource("art.png")
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    private val log = CopyOnWriteArrayList<String>()

    /** Album ids in the user's library, in the order they were added (the file's first). */
    private val libraryAlbums = CopyOnWriteArrayList<String>()

    /** "http://127.0.0.1:<port>", once started. */
    lateinit var baseUrl: String
        private set

    /** While true every answer is HTTP 500. */
    @Volatile
    var failing = false

    /** "METHOD /<host>/<path>?<query>" of each request, in order. */
    val received: List<String> get() = log.toList()

    /** The JWT that the web player's page carries; Apple endpoints want `Authorization: Bearer <it>`. */
    val developerToken: String = run {
        // The third part of this token is the base64 of a random UUID and not an ES256 signature,
        // unlike a real developer token. It only matches the bearer check below and would fail any
        // signature check.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val now = System.currentTimeMillis() / 1000
        listOf(
            """{"alg":"ES256","typ":"JWT","kid":"STUB0KID01"}""",
            """{"iss":"STUBTEAM01","iat":$now,"exp":${now + 15_552_000},"root_https_origin":["apple.com"]}""",
            java.util.UUID.randomUUID().toString(),
        ).joinToString(".") { b64.encodeToString(it.toByteArray()) }
    }

    fun start(port: Int = 0): StubServer {
        pool = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        baseUrl = "http://127.0.0.1:${server.address.port}"
        reset()
        return this
    }

    /** Data back to the file's, [received] cleared, [failing] off. */
    fun reset() {
        libraryAlbums.clear()
        libraryAlbums.addAll(library.ids("albums"))
        log.clear()
        failing = false
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        log += "${ex.requestMethod} ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}"
        val body = ex.requestBody.readBytes()
        val a = if (failing) text(500, "stand-in failing") else
            runCatching { route(ex, body) }.getOrElse { text(500, it.toString()) }
        ex.responseHeaders.add("Content-Type", a.type)
        ex.sendResponseHeaders(a.code, if (a.body.isEmpty()) -1 else a.body.size.toLong())
        if (a.body.isNotEmpty()) ex.responseBody.use { it.write(a.body) }
        ex.close()
    }

    private fun route(ex: HttpExchange, body: ByteArray): Answer {
        val path = ex.requestURI.path.trim('/')
        val host = path.substringBefore('/')
        val rest = path.substringAfter('/', "")
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        val auth = ex.requestHeaders.getFirst("Authorization")
        fun user(name: String) = !ex.requestHeaders.getFirst(name).isNullOrBlank()
        return when (host) {
            "hls" -> hls(rest)
            "art" -> Answer(200, art, "image/png")
            "music.apple.com" -> when {
                rest == "assets/index-stub.js" ->
                    text(200, "const t=\"$developerToken\";export{t as developerToken};", "application/javascript")
                rest.startsWith("assets/") -> text(404, "no such asset")
                else -> text(200, PAGE, "text/html; charset=utf-8")
            }
            "api.music.apple.com", "amp-api.music.apple.com", "play.itunes.apple.com" -> when {
                // Here, access depends only on whether the bearer string equals developerToken.
                // The real Apple services check the token's signature and expiry instead.
                auth != "Bearer $developerToken" -> error(401, "Unauthorized")
                rest.startsWith("v1/me/") && !user("Music-User-Token") -> error(403, "Forbidden")
                rest.endsWith("/webPlayback") -> if (user("Media-User-Token")) lease(body) else error(403, "Forbidden")
                rest.endsWith("/acquireWebPlaybackLicense") -> error(403, "Forbidden")
                else -> apple(ex.requestMethod, rest, q)
            }
            "www.googleapis.cn" -> text(200, "stand-in provisioning response")
            "lrclib.net" -> lrclib(rest, q)
            "music.163.com" -> netease(rest, q)
            else -> text(404, "unknown host")
        }
    }

    // ---- Apple Music API ----

    private fun apple(method: String, path: String, q: Map<String, String>): Answer {
        fun m(p: String) = Regex(p).matchEntire(path)?.groupValues
        val limit = q["limit"]?.toIntOrNull() ?: 25
        m("v1/catalog/[^/]+/search")?.let {
            val words = q["term"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
            val results = (q["types"] ?: "songs,albums,artists").split(',').associateWith { kind ->
                items(kind).filter { o ->
                    words.isNotEmpty() && words.all { w ->
                        listOf("name", "artistName", "albumName").any { o.str(it)?.lowercase()?.contains(w) == true }
                    }
                }.take(limit).map { res(it, kind) }
            }.filterValues { it.isNotEmpty() }.mapValues { j("data" to it.value) }
            return ok(j("results" to results))
        }
        m("v1/catalog/[^/]+/(albums|songs)/([^/]+)")?.let { (_, kind, id) ->
            val o = find(kind, id) ?: return error(404, "Not Found")
            val tracks = if (kind == "albums") listOf("relationships" to j("tracks" to j("data" to albumSongs(id).map { res(it, "songs") }))) else emptyList()
            return ok(j("data" to listOf(JsonObject(res(o, kind) + tracks))))
        }
        m("v1/catalog/[^/]+/songs/([^/]+)/(syllable-lyrics|lyrics)")?.let { (_, id, kind) ->
            val ttml = data.obj("appleLyrics")[id]?.jsonObject?.str(if (kind == "lyrics") "line" else "syllable")
            if (find("songs", id) == null || ttml == null) return error(404, "Not Found")
            return ok(j("data" to listOf(j("id" to id, "type" to kind, "attributes" to j("ttml" to ttml)))))
        }
        m("v1/catalog/[^/]+/charts")?.let {
            // This gives only the most-played albums chart, whatever chart types the request asks
            // for.
            val albums = data.ids("charts").take(limit).map { res(find("albums", it)!!, "albums") }
            return ok(j("results" to j("albums" to listOf(j("chart" to "most-played", "name" to "Top Albums", "data" to albums)))))
        }
        if (method == "POST" && path == "v1/me/library") {
            val id = q["ids[albums]"]
            if (find("albums", id) == null) return error(404, "Not Found")
            libraryAlbums.addIfAbsent(id!!)
            return Answer(202, ByteArray(0))
        }
        val playlists = library["playlists"]!!.jsonArray.map { it.jsonObject }
        return when (path) {
            "v1/me/recent/played/tracks" -> ok(j("data" to data.ids("recentlyPlayed").take(limit).map { res(find("songs", it)!!, "songs") }))
            "v1/me/recommendations" -> ok(j("data" to data["recommendations"]!!.jsonArray.map { it.jsonObject }.map { mod ->
                j(
                    "id" to mod.str("id"), "type" to "personal-recommendation",
                    "attributes" to j("title" to j("stringForDisplay" to mod.str("title"))),
                    "relationships" to j("contents" to j("data" to mod["contents"]!!.jsonArray.map { it.jsonObject }.map { c ->
                        res(find(c.str("type")!!, c.str("id"))!!, c.str("type")!!)
                    })),
                )
            }))
            "v1/me/library/songs" -> page(librarySongs(), q, path) { libraryItem(it, "songs", "catalog" in q["include"].orEmpty()) }
            "v1/me/library/albums" -> page(libraryAlbums.map { find("albums", it)!! }, q, path) {
                libraryItem(it, "albums", "catalog" in q["include"].orEmpty())
            }
            "v1/me/library/playlists" -> ok(j("data" to playlists.take(limit).map { libraryPlaylist(it) }))
            "v1/me/library/recently-added" -> ok(j("data" to libraryAlbums.reversed().take(limit).map { res(find("albums", it)!!, "albums") }))
            "v1/me/account" -> ok(j("meta" to j("subscription" to j("active" to false, "storefront" to library.str("storefront")))))
            else -> m("v1/me/library/playlists/([^/]+)")?.let { (_, id) ->
                val p = playlists.firstOrNull { it.str("id") == id } ?: return error(404, "Not Found")
                val tracks = p.ids("tracks").map { libraryItem(find("songs", it)!!, "songs", false) }
                ok(j("data" to listOf(JsonObject(libraryPlaylist(p) + ("relationships" to j("tracks" to j("data" to tracks)))))))
            } ?: error(404, "Not Found")
        }
    }

    /** A catalog resource: the data file's fields as attributes, plus artwork, playParams, url (+ previews, counts). */
    private fun res(o: JsonObject, kind: String): JsonObject {
        val id = o.str("id")!!
        val attrs = o.filterKeys { it !in setOf("id", "albumId", "artistId", "tracks") } + mapOf(
            "artwork" to j("url" to "$baseUrl/art/$id/{w}x{h}bb.jpg", "width" to 3000, "height" to 3000),
            "playParams" to j("id" to id, "kind" to kind.removeSuffix("s")),
            "url" to el("https://music.apple.com/us/${kind.removeSuffix("s")}/$id"),
        ) + when (kind) {
            "songs" -> mapOf("previews" to el(listOf(j("url" to "$baseUrl/hls/$id/preview.m3u8"))))
            "albums" -> mapOf("trackCount" to el(albumSongs(id).size))
            "playlists" -> mapOf("trackCount" to el(o.ids("tracks").size))
            else -> emptyMap()
        }
        // href and url always use the "us" storefront, whatever storefront the request path names,
        // unlike the real API, which echoes the requested one.
        return j("id" to id, "type" to kind, "href" to "/v1/catalog/us/$kind/$id", "attributes" to JsonObject(attrs))
    }

    /** A library-songs / library-albums resource, linked to its catalog resource unless it has none. */
    private fun libraryItem(o: JsonObject, kind: String, withCatalog: Boolean): JsonObject {
        val catalog = find(kind, o.str("id"))?.let { res(it, kind) }
        val base = catalog ?: res(o, kind)
        val id = (if (kind == "albums") "l." else "i.") + o.str("id")
        val play = j("id" to id, "kind" to kind.removeSuffix("s"), "isLibrary" to true, "catalogId" to catalog?.str("id"))
        val attrs = base.obj("attributes").filterKeys { it != "previews" && it != "url" } + ("playParams" to play)
        val rel = if (withCatalog && catalog != null) listOf("relationships" to j("catalog" to j("data" to listOf(catalog)))) else emptyList()
        return JsonObject(mapOf("id" to el(id), "type" to el("library-$kind"), "attributes" to JsonObject(attrs)) + rel)
    }

    private fun libraryPlaylist(p: JsonObject): JsonObject {
        val id = p.str("id")!!
        return j(
            "id" to id, "type" to "library-playlists",
            "attributes" to j(
                "name" to p.str("name"), "curatorName" to p.str("curatorName"), "canEdit" to true,
                "trackCount" to p.ids("tracks").size, "artwork" to j("url" to "$baseUrl/art/$id/{w}x{h}bb.jpg"),
                "playParams" to j("id" to id, "kind" to "playlist", "isLibrary" to true),
            ),
        )
    }

    /** The file's library songs, then [library].extraSongs more made from the catalog songs. */
    private fun librarySongs(): List<JsonObject> {
        val songs = items("songs")
        val extra = (1..(library["extraSongs"]?.jsonPrimitive?.intOrNull ?: 0)).map { n ->
            val s = songs[n % songs.size]
            JsonObject(s + mapOf("id" to el("extra$n"), "name" to el("${s.str("name")} (Demo $n)")))
        }
        return library.ids("songs").map { find("songs", it)!! } + extra
    }

    /** One page of [all] at `offset`/`limit` (100 at most), with a host-relative `next` while more remain. */
    private fun page(all: List<JsonObject>, q: Map<String, String>, path: String, map: (JsonObject) -> JsonObject): Answer {
        val off = (q["offset"]?.toIntOrNull() ?: 0).coerceIn(0, all.size)
        val end = minOf(all.size, off + (q["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 100))
        val next = if (end < all.size) "/$path?" + (q + ("offset" to "$end")).entries.joinToString("&") { "${it.key}=${it.value}" } else null
        return ok(j("data" to all.subList(off, end).map(map), "next" to next, "meta" to j("total" to all.size)))
    }

    // ---- playback ----

    private fun lease(body: ByteArray): Answer {
        val id = runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject.str("salableAdamId") }.getOrNull()
        if (find("songs", id) == null) return error(404, "Not Found")
        val assets = FLAVORS.map { j("flavor" to it, "URL" to "$baseUrl/hls/$id/${it.replace(':', '_')}.m3u8") }
        return ok(j("songList" to listOf(j("songId" to id, "assets" to assets))))
    }

    /** /hls/<songId>/<flavor>.m3u8 (a one-segment VOD playlist, clear) and its segment tone.ts. */
    private fun hls(path: String): Answer {
        val (id, file) = path.split('/').takeIf { it.size == 2 } ?: return text(404, "Not Found")
        if (find("songs", id) == null) return text(404, "Not Found")
        return when {
            file == "tone.ts" -> Answer(200, tone, "video/mp2t")
            // The playlist has no EXT-X-KEY, so the single tone.ts segment is served unencrypted,
            // unlike the full-track streams of the real service. The same body is returned for
            // every flavor and for the preview.
            file.removeSuffix(".m3u8") in FLAVORS.map { it.replace(':', '_') } + "preview" -> text(
                200,
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                    "#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:5.039,\ntone.ts\n#EXT-X-ENDLIST\n",
                "application/vnd.apple.mpegurl",
            )
            else -> text(404, "Not Found")
        }
    }

    // ---- lyrics sites ----

    private fun lrclib(path: String, q: Map<String, String>): Answer {
        val records = items("lrclib")
        return when (path) {
            "api/get" -> records.firstOrNull {
                it.str("artistName").equals(q["artist_name"], true) && it.str("trackName").equals(q["track_name"], true) &&
                    q["duration"]?.toDoubleOrNull().let { d -> d == null || abs(it["duration"]!!.jsonPrimitive.doubleOrNull!! - d) <= 2 }
            }?.let { ok(it) } ?: ok(j("code" to 404, "name" to "TrackNotFound", "message" to "Failed to find specified track"), 404)
            "api/search" -> {
                val words = (q["q"] ?: "${q["track_name"].orEmpty()} ${q["artist_name"].orEmpty()}").lowercase().split(' ').filter { it.isNotBlank() }
                ok(JsonArray(records.filter { r ->
                    val hay = listOf("trackName", "artistName", "albumName").joinToString(" ") { r.str(it).orEmpty() }.lowercase()
                    words.isNotEmpty() && words.all { it in hay }
                }))
            }
            else -> text(404, "Not Found")
        }
    }

    private fun netease(path: String, q: Map<String, String>): Answer {
        val songs = items("netease")
        return when (path) {
            "api/search/get/web" -> {
                val words = q["s"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
                val hits = songs.map { s ->
                    val hay = (s.str("name") + " " + s.ids("artists").joinToString(" ")).lowercase()
                    s to words.count { it in hay }
                }.filter { it.second > 0 }.sortedByDescending { it.second }.take(q["limit"]?.toIntOrNull() ?: 30).map { (s, _) ->
                    j("id" to s.str("id")!!.toLong(), "name" to s.str("name"), "duration" to s["duration"], "artists" to s.ids("artists").map { j("name" to it) })
                }
                ok(j("result" to j("songs" to hits.ifEmpty { null }, "songCount" to hits.size), "code" to 200))
            }
            "api/song/lyric" -> songs.firstOrNull { it.str("id") == q["id"] }?.let { s ->
                ok(j("lrc" to j("lyric" to s.str("lrc")), "yrc" to s.str("yrc")?.let { j("lyric" to it) }, "code" to 200))
            } ?: ok(j("code" to 404, "msg" to "song not found"), 404)
            else -> text(404, "Not Found")
        }
    }

    // ---- helpers ----

    private fun items(kind: String) = data[kind]!!.jsonArray.map { it.jsonObject }
    private fun find(kind: String, id: String?) = items(kind).firstOrNull { it.str("id") == id }
    private fun albumSongs(albumId: String) = items("songs").filter { it.str("albumId") == albumId }
    private fun ok(e: JsonElement, code: Int = 200) = Answer(code, e.toString().toByteArray())
    private fun text(code: Int, s: String, type: String = "text/plain; charset=utf-8") = Answer(code, s.toByteArray(), type)
    private fun error(code: Int, title: String) = ok(j("errors" to listOf(j("status" to "$code", "title" to title))), code)

    private companion object {
        val FLAVORS = listOf("30:cbcp256", "58:ec3-atmos", "28:ctrp256", "32:ctrp64", "37:ibhp256")
        const val PAGE = "<!DOCTYPE html><html><head><title>Apple Music</title>" +
            "<script type=\"module\" crossorigin src=\"/assets/index-stub.js\"></script></head><body></body></html>"

        fun resource(name: String): ByteArray =
            StubServer::class.java.getResourceAsStream(name)!!.use { it.readBytes() }

        fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
        fun JsonObject.obj(k: String) = this[k]!!.jsonObject
        fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        fun JsonObject.ids(k: String) = this[k]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()

        fun el(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is List<*> -> JsonArray(v.map(::el))
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
            else -> JsonPrimitive(v.toString())
        }

        fun j(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to el(it.second) })
    }
}

/** Runs the stand-in on its own: `StubServerKt [port]`; prints the base URL for `yuno.stubServer`. */
fun main(args: Array<String>) {
    println(StubServer().start(args.firstOrNull()?.toInt() ?: 0).baseUrl)
    Thread.currentThread().join()
}
