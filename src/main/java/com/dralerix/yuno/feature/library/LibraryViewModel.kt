/*
 * Turns repository data into one state flow for the library screen, and forwards play, queue and
 * favourite actions to the playback controller. Each load first shows a snapshot stored in the
 * local cache under "library". It then fetches six parts at the same time and merges them into the
 * state. It writes a new snapshot when any core list comes back non-empty. Favourite ids arrive
 * separately through a collection started at construction, and every change goes through update on
 * one MutableStateFlow, so each coroutine changes the latest value.
 */
package com.dralerix.yuno.feature.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.SubscriptionInfo
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.playback.PlaybackController
import com.dralerix.yuno.data.repository.LibraryCache
import com.dralerix.yuno.data.repository.LibraryRepository
import com.dralerix.yuno.data.repository.LocalCache
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 资料库 VM：拉歌曲、专辑、歌单、最近新增、订阅信息、账号名、收藏 id 集合，转成 [LibraryUiState]。
 *
 * 先读本地快照瞬时渲染，再拉取刷新；核心三项全空且界面原本无数据时给 [LibraryUiState.error]。
 */
class LibraryViewModel(
    private val library: LibraryRepository,
    private val cache: LocalCache,
    private val controller: PlaybackController,
) : ViewModel() {

    private val _state = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = _state.asStateFlow()

    init {
        load()
        // This collection runs until viewModelScope is cancelled and only ever touches favorites,
        // so it never conflicts with the fields load writes.
        viewModelScope.launch {
            library.favoriteIds.collect { ids -> _state.update { it.copy(favorites = ids) } }
        }
    }

    /** 重新拉资料库。 */
    fun load() {
        // Each call starts a new coroutine, so overlapping calls can run together and whichever
        // finishes last sets the lists.
        viewModelScope.launch {
            // 读本地快照，瞬时渲染不转圈
            runCatching { cache.read("library") }.getOrNull()
                ?.let { runCatching { LibraryCache.parse(it) }.getOrNull() }
                ?.takeIf { it.songs.isNotEmpty() || it.albums.isNotEmpty() || it.playlists.isNotEmpty() }
                ?.let { snap ->
                    _state.update {
                        it.copy(
                            loading = false,
                            songs = snap.songs,
                            albums = snap.albums,
                            playlists = snap.playlists,
                            recentlyAdded = snap.recentlyAdded,
                        )
                    }
                } ?: _state.update { it.copy(loading = true) }
            // Runs whether or not a snapshot was found, so an old error never stays on screen
            // during a reload.
            _state.update { it.copy(error = null) }

            // 并发拉，任一失败不阻断其他
            coroutineScope {
                val songs = async { runCatching { library.librarySongs() } }
                val albums = async { runCatching { library.libraryAlbums() } }
                val playlists = async { runCatching { library.libraryPlaylists() } }
                val recent = async { runCatching { library.recentlyAddedAlbums() } }
                val sub = async { runCatching { library.subscription() } }
                val acc = async { runCatching { library.accountName() } }
                // Only the three core results are awaited here; recently-added, subscription and
                // account are awaited later, when they are read.
                val songsRes = songs.await()
                val albumsRes = albums.await()
                val playlistsRes = playlists.await()

                // 核心三项（歌/专/歌单）有任一项非空才写快照。
                val gotCore = songsRes.getOrNull().orEmpty().isNotEmpty()
                    || albumsRes.getOrNull().orEmpty().isNotEmpty()
                    || playlistsRes.getOrNull().orEmpty().isNotEmpty()
                // For example, if songs throws but albums returns three albums, gotCore is true
                // and the snapshot stores an empty song list, no playlists and those three albums.
                if (gotCore) {
                    cache.write(
                        "library",
                        LibraryCache.serialize(
                            LibraryCache.Payload(
                                songs = songsRes.getOrNull().orEmpty(),
                                albums = albumsRes.getOrNull().orEmpty(),
                                playlists = playlistsRes.getOrNull().orEmpty(),
                                recentlyAdded = recent.await().getOrNull().orEmpty(),
                            ),
                        ),
                    )
                }

                val songsList = songsRes.getOrNull().orEmpty()
                val albumsList = albumsRes.getOrNull().orEmpty()
                val playlistsList = playlistsRes.getOrNull().orEmpty()
                // A fetch that brought back no core list keeps the lists already shown (the
                // snapshot), as the snapshot write above does; so does a failed recently-added list.
                _state.update {
                    // Subscription falls back to a default SubscriptionInfo, not the previous
                    // value, while a blank or failed account name keeps the previous name.
                    it.copy(
                        loading = false,
                        songs = if (gotCore) songsList else it.songs,
                        albums = if (gotCore) albumsList else it.albums,
                        playlists = if (gotCore) playlistsList else it.playlists,
                        recentlyAdded = recent.await().getOrNull() ?: it.recentlyAdded,
                        subscription = sub.await().getOrNull() ?: SubscriptionInfo(),
                        accountName = acc.await().getOrNull().orEmpty().ifBlank { it.accountName },
                        error = if (!gotCore && it.songs.isEmpty() && it.albums.isEmpty() && it.playlists.isEmpty()) {
                            // The first failure message wins, checked in the order songs, albums,
                            // playlists; the fixed text is used when none failed but all came back
                            // empty.
                            songsRes.exceptionOrNull()?.message
                                ?: albumsRes.exceptionOrNull()?.message
                                ?: playlistsRes.exceptionOrNull()?.message
                                ?: "资料库加载失败"
                        } else null,
                    )
                }
            }
        }
    }

    fun setFilter(filter: LibraryFilter) {
        _state.update { it.copy(filter = filter) }
    }

    fun playSong(track: Track) {
        viewModelScope.launch {
            val songs = _state.value.songs
            // With no library songs loaded, the queue is just the chosen track.
            val queue = songs.ifEmpty { listOf(track) }
            // A track missing from the list gives -1, which becomes 0, so the queue starts at the
            // first library song; for example, a track not among five loaded songs plays song one.
            val idx = queue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
            controller.playQueue(queue, idx)
        }
    }

    fun playAlbum(album: Album) {
        viewModelScope.launch {
            val tracks = runCatching { library.albumTracks(album.id) }.getOrDefault(emptyList())
            // An album with no tracks, or whose lookup failed, is ignored, so the controller never
            // receives an empty queue.
            if (tracks.isNotEmpty()) controller.playQueue(tracks, 0)
        }
    }

    fun toggleFavorite(trackId: String) {
        // No state is changed here; favorites change only when favoriteIds emits.
        viewModelScope.launch { library.toggleFavorite(trackId) }
    }

    /**
     * Called directly, not in a coroutine, so it runs on the caller's thread.
     */
    fun addToQueue(track: Track) = controller.addToQueue(track)

    fun playNext(track: Track) = controller.playNext(track)
}
