/*
 * Converts album and playlist details to JSON text and back. Each detail is stored as one object
 * that holds its album or playlist under a named key plus a "tracks" array, so the parse methods
 * must read the same keys that the serialize methods write.
 */
package com.dralerix.yuno.data.repository

import com.dralerix.yuno.core.model.AlbumDetail
import com.dralerix.yuno.core.model.PlaylistDetail
import org.json.JSONArray
import org.json.JSONObject

/**
 * 专辑/歌单详情缓存的 JSON 序列化与解析；解析失败时返回 null。
 */
internal object DetailCache {

    fun serializePlaylist(d: PlaylistDetail): String {
        val tracks = JSONArray().apply { d.tracks.forEach { put(trackToJson(it)) } }
        return JSONObject().put("playlist", playlistToJson(d.playlist)).put("tracks", tracks).toString()
    }

    /**
     * Any exception during parsing makes this return null, for example bad JSON or a missing
     * "playlist" object. A missing "tracks" array gives an empty track list instead.
     */
    fun parsePlaylist(json: String): PlaylistDetail? = runCatching {
        val o = JSONObject(json)
        PlaylistDetail(
            playlist = playlistFromJson(o.getJSONObject("playlist")),
            tracks = o.optJSONArray("tracks")?.toObjects()?.map { trackFromJson(it) }.orEmpty(),
        )
    }.getOrNull()

    fun serializeAlbum(d: AlbumDetail): String {
        val tracks = JSONArray().apply { d.tracks.forEach { put(trackToJson(it)) } }
        return JSONObject().put("album", albumToJson(d.album)).put("tracks", tracks).toString()
    }

    /**
     * This mirrors parsePlaylist under the "album" key, with the same null-on-failure and
     * empty-tracks rules.
     */
    fun parseAlbum(json: String): AlbumDetail? = runCatching {
        val o = JSONObject(json)
        AlbumDetail(
            album = albumFromJson(o.getJSONObject("album")),
            tracks = o.optJSONArray("tracks")?.toObjects()?.map { trackFromJson(it) }.orEmpty(),
        )
    }.getOrNull()
}
