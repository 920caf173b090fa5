/*
 * Builds the home screen from up to four shelves fetched one after another through the api, and
 * passes search and album detail lookups straight through to it.
 */
package com.dralerix.yuno.data.repository

import com.dralerix.yuno.core.model.AlbumDetail
import com.dralerix.yuno.core.model.HomeSection
import com.dralerix.yuno.core.model.SearchResults
import com.dralerix.yuno.core.network.api.AppleMusicApi

/** 首页 + 详情的数据聚合；主页各段全部为空时抛出异常。 */
class CatalogRepository(private val api: AppleMusicApi) {

    suspend fun homeSections(): List<HomeSection> {
        val sections = ArrayList<HomeSection>()

        // 各段独立请求；单段失败不拖垮整体
        runCatching { api.recentlyPlayedTracks(12).takeIf { it.isNotEmpty() } }.getOrNull()
            ?.let { sections.add(HomeSection.RecentPlays("继续播放", it)) }

        // The recommendations destructure into albums and playlists, and each empty half is
        // dropped separately, so this call adds zero, one or two shelves.
        runCatching { api.recommendations() }.getOrNull()?.let { (albums, playlists) ->
            if (albums.isNotEmpty()) sections.add(HomeSection.AlbumsShelf("为你推荐", albums))
            if (playlists.isNotEmpty()) sections.add(HomeSection.PlaylistsShelf("为你精选的歌单", playlists))
        }

        runCatching { api.chartsAlbums(12).takeIf { it.isNotEmpty() } }.getOrNull()
            ?.let { sections.add(HomeSection.AlbumsShelf("热门专辑", it)) }

        // This throws IllegalStateException only when every request failed or came back empty.
        if (sections.isEmpty()) {
            error("主页数据为空 —— 检查登录状态与网络")
        }
        return sections
    }

    suspend fun search(term: String): SearchResults = api.search(term)
    suspend fun albumDetail(albumId: String): AlbumDetail? = api.albumDetail(albumId)
}
