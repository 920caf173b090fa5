package com.dralerix.yuno.data.repository

import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.Playlist
import com.dralerix.yuno.core.model.PlaylistDetail
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.network.api.AppleMusicApi
import kotlinx.coroutines.flow.Flow

/**
 * The signed-in user's library, pulled from [AppleMusicApi]. Also covers per-track
 * favorites (see [FavoriteStore]), library playlist detail, and adding albums to the
 * Apple library.
 */
class LibraryRepository(
    private val api: AppleMusicApi,
    private val favorites: FavoriteStore,
    private val auth: com.dralerix.yuno.core.network.auth.AuthStore,
) {
    /**
     * Favorites live in the local store, not the Apple library; this flow emits the full id set on
     * each change.
     */
    val favoriteIds: Flow<Set<String>> = favorites.ids
    /**
     * Flips membership: an id already in the set is removed, otherwise added.
     */
    suspend fun toggleFavorite(trackId: String) {
        favorites.toggle(trackId)
    }

    /**
     * These list calls pass API failures straight to the caller; only subscription() falls back.
     */
    suspend fun librarySongs(): List<Track> = api.librarySongs()
    suspend fun libraryAlbums(): List<Album> = api.libraryAlbums()
    suspend fun libraryPlaylists(): List<Playlist> = api.libraryPlaylists()
    /** The latest 25 albums the user added. */
    suspend fun recentlyAddedAlbums(): List<Album> = api.recentlyAddedAlbums(25)
    /**
     * An album the API can't find (null detail) yields an empty list rather than an error.
     */
    suspend fun albumTracks(albumId: String): List<Track> = api.albumDetail(albumId)?.tracks.orEmpty()
    suspend fun playlistDetail(playlistId: String): PlaylistDetail? =
        api.libraryPlaylistDetail(playlistId)

    /** Adds a catalog album to the Apple library. True on success. */
    suspend fun addAlbumToAppleLibrary(albumId: String): Boolean =
        api.addAlbumToAppleLibrary(albumId)

    /**
     * Membership from the account call; a non-blank storefront is also stored, lowercased,
     * as the region in [auth]. Falls back to the default info when the call fails.
     */
    suspend fun subscription(): com.dralerix.yuno.core.model.SubscriptionInfo =
        runCatching { api.accountInfo() }.getOrNull()?.let { info ->
            info.storefront?.takeIf(String::isNotBlank)?.let { region ->
                runCatching { auth.patch(storefront = region.lowercase()) }
            }
            // The region write is best-effort: a failing patch is swallowed and the membership
            // result is still returned.
            com.dralerix.yuno.core.model.SubscriptionInfo(info.subscriptionActive)
        } ?: com.dralerix.yuno.core.model.SubscriptionInfo()

    /**
     * Read from the cached auth state only; no network call, and null when no name is stored.
     */
    suspend fun accountName(): String? = auth.cached.accountName
}
