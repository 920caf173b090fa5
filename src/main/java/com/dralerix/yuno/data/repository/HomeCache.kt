/*
 * Converts a home page's ordered list of HomeSection values to and from a JSON array string,
 * handing each card to the shared track, album and playlist converters. serialize writes one
 * object per section with its title, a type tag and a list under a type-specific key; parse reads
 * the tag to pick both the section class and that list key. The tag constants must match on both
 * sides, or parse silently skips those sections. Sections with an empty list are written but are
 * not read back.
 */
package com.dralerix.yuno.data.repository

import com.dralerix.yuno.core.model.HomeSection
import org.json.JSONArray
import org.json.JSONObject

/**
 * [HomeSection] 列表的 JSON（de）序列化，用 [org.json] 手写，
 * 复用已有的 Track/Album/Playlist（反）序列化；每节按 `type` 区分卡片种类。
 */
internal object HomeCache {

    /**
     * These tags are stored inside cached JSON, so renaming one makes sections of that type in
     * older caches unrecognised.
     */
    private const val T_RECENT = "recent"
    private const val T_ALBUMS = "albums"
    private const val T_PLAYLISTS = "playlists"

    private const val KEY_TYPE = "type"

    /** 把一页有序的节渲染为 JSON。 */
    fun serialize(sections: List<HomeSection>): String {
        val arr = JSONArray()
        // The array keeps the input order, so parse rebuilds the sections in the same order.
        sections.forEach { section ->
            val o = JSONObject()
            o.put("title", section.title)
            when (section) {
                is HomeSection.RecentPlays -> {
                    o.put(KEY_TYPE, T_RECENT)
                    val tracks = JSONArray()
                    section.tracks.forEach { tracks.put(trackToJson(it)) }
                    o.put("tracks", tracks)
                }
                is HomeSection.AlbumsShelf -> {
                    o.put(KEY_TYPE, T_ALBUMS)
                    val albums = JSONArray()
                    section.albums.forEach { albums.put(albumToJson(it)) }
                    o.put("albums", albums)
                }
                is HomeSection.PlaylistsShelf -> {
                    o.put(KEY_TYPE, T_PLAYLISTS)
                    val lists = JSONArray()
                    section.playlists.forEach { lists.put(playlistToJson(it)) }
                    o.put("playlists", lists)
                }
            }
            arr.put(o)
        }
        return arr.toString()
    }

    /**
     * 把 [json] 反序列化回一页节。空的或类型未知的节会被跳过；
     * 不可解析的 JSON 降级为空列表。
     */
    fun parse(json: String): List<HomeSection> = runCatching {
        // Everything runs inside runCatching, so a single bad entry discards the whole page and
        // returns an empty list rather than a partial one; a non-object element makes
        // getJSONObject throw, as does malformed JSON.
        val arr = JSONArray(json)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val title = o.optString("title")
                // A missing or unknown type matches no branch, so that section is dropped without
                // an error.
                when (o.optString(KEY_TYPE)) {
                    T_RECENT -> {
                        val tracks = o.jsonArray("tracks") { trackFromJson(it) }
                        if (tracks.isNotEmpty()) add(HomeSection.RecentPlays(title, tracks))
                    }
                    T_ALBUMS -> {
                        val albums = o.jsonArray("albums") { albumFromJson(it) }
                        if (albums.isNotEmpty()) add(HomeSection.AlbumsShelf(title, albums))
                    }
                    T_PLAYLISTS -> {
                        val lists = o.jsonArray("playlists") { playlistFromJson(it) }
                        if (lists.isNotEmpty()) add(HomeSection.PlaylistsShelf(title, lists))
                    }
                }
            }
        }
    }.getOrDefault(emptyList())

    /** 取 [key] 下的数组，逐个对象映射；缺失时为空列表，非对象元素跳过。 */
    private fun <T> JSONObject.jsonArray(
        key: String,
        mapTo: (JSONObject) -> T,
    ): List<T> {
        val arr = optJSONArray(key) ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // Non-object entries inside a card list are skipped one by one instead of failing
                // the whole parse.
                arr.optJSONObject(i)?.let { add(mapTo(it)) }
            }
        }
    }
}
