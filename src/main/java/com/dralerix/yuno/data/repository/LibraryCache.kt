/*
 * Converts the library collections (songs, albums, playlists and recently added albums) to and
 * from one JSON object string, reusing the shared converters. serialize writes each list under a
 * fixed key, and parse reads the same keys back into a Payload.
 */
package com.dralerix.yuno.data.repository

import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.Playlist
import com.dralerix.yuno.core.model.Track
import org.json.JSONArray
import org.json.JSONObject

/**
 * 曲库集合（歌曲 / 专辑 / 歌单 / 最近添加）的 JSON（de）序列化，用 [org.json] 手写，
 * 复用已有的 Track/Album/Playlist（反）序列化。
 */
internal object LibraryCache {

    data class Payload(
        val songs: List<Track>,
        val albums: List<Album>,
        val playlists: List<Playlist>,
        val recentlyAdded: List<Album>,
    )

    /** 把 [p] 渲染为 JSON。 */
    fun serialize(p: Payload): String {
        val o = JSONObject()
        o.put("songs", JSONArray().apply { p.songs.forEach { put(trackToJson(it)) } })
        o.put("albums", JSONArray().apply { p.albums.forEach { put(albumToJson(it)) } })
        o.put("playlists", JSONArray().apply { p.playlists.forEach { put(playlistToJson(it)) } })
        /**
         * Both album lists use the same converter but separate keys, so they stay independent.
         */
        o.put("recent", JSONArray().apply { p.recentlyAdded.forEach { put(albumToJson(it)) } })
        return o.toString()
    }

    /** 把 [json] 反序列化回 [Payload]；缺失的数组为空列表，不可解析的 JSON 降级为 null。 */
    fun parse(json: String): Payload? = runCatching {
        // Malformed JSON or a throwing converter makes parse return null, unlike a Payload with
        // empty lists; a missing key only empties that list.
        val o = JSONObject(json)
        fun optArr(key: String): JSONArray? = o.optJSONArray(key)
        Payload(
            songs = optArr("songs")?.toObjects()?.map { trackFromJson(it) } ?: emptyList(),
            albums = optArr("albums")?.toObjects()?.map { albumFromJson(it) } ?: emptyList(),
            playlists = optArr("playlists")?.toObjects()?.map { playlistFromJson(it) } ?: emptyList(),
            recentlyAdded = optArr("recent")?.toObjects()?.map { albumFromJson(it) } ?: emptyList(),
        )
    }.getOrNull()
}
