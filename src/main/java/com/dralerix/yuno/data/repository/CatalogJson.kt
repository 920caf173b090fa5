/*
 * Converts Track, Album and Playlist models to and from org.json objects, with each writer and
 * reader pair sharing key names so one's output reads back through the other. Readers use opt
 * getters, so a missing key yields an empty string or zero instead of throwing.
 */
package com.dralerix.yuno.data.repository

import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.Playlist
import com.dralerix.yuno.core.model.Track
import org.json.JSONArray
import org.json.JSONObject

// Catalog models to and from JSON for [LocalCache].

internal fun JSONArray.toObjects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Key names must stay identical to those read in trackFromJson, or stored tracks come back with
 * blank fields.
 */
fun trackToJson(t: Track) = JSONObject()
    .put("id", t.id).put("title", t.title).put("artist", t.artist)
    .put("album", t.album).put("artworkUrl", t.artworkUrl).put("durationMs", t.durationMs)

/**
 * A missing durationMs reads as 0, so a partial object still builds a Track.
 */
fun trackFromJson(o: JSONObject) = Track(
    id = o.optString("id"), title = o.optString("title"), artist = o.optString("artist"),
    album = o.optString("album"), artworkUrl = o.optString("artworkUrl"), durationMs = o.optLong("durationMs"),
)

fun albumToJson(a: Album) = JSONObject()
    .put("id", a.id).put("title", a.title).put("artist", a.artist).put("artistId", a.artistId)
    .put("artworkUrl", a.artworkUrl).put("releaseDate", a.releaseDate)
    .put("trackCount", a.trackCount).put("genreName", a.genreName).put("url", a.url)

/**
 * An absent trackCount becomes 0 rather than failing the whole album.
 */
fun albumFromJson(o: JSONObject) = Album(
    id = o.optString("id"), title = o.optString("title"), artist = o.optString("artist"),
    artistId = o.optString("artistId"), artworkUrl = o.optString("artworkUrl"),
    releaseDate = o.optString("releaseDate"), trackCount = o.optInt("trackCount"),
    genreName = o.optString("genreName"), url = o.optString("url"),
)

fun playlistToJson(p: Playlist) = JSONObject()
    .put("id", p.id).put("name", p.name).put("curator", p.curator)
    .put("artworkUrl", p.artworkUrl).put("trackCount", p.trackCount)

/**
 * Mirrors playlistToJson key for key.
 */
fun playlistFromJson(o: JSONObject) = Playlist(
    id = o.optString("id"), name = o.optString("name"), curator = o.optString("curator"),
    artworkUrl = o.optString("artworkUrl"), trackCount = o.optInt("trackCount"),
)
