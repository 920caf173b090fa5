/*
 * Drives a playlist detail screen: it shows a locally cached copy of the playlist first, then
 * refreshes it through the library repository and rewrites the cache on success. All UI state
 * lives in one StateFlow changed only through copy, so each update keeps fields set by earlier
 * ones. The playback actions read the tracks currently held in that state and pass a queue and
 * start index to the playback controller, and do nothing while no detail is loaded.
 */
package com.dralerix.yuno.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.playback.PlaybackController
import com.dralerix.yuno.data.repository.DetailCache
import com.dralerix.yuno.data.repository.LibraryRepository
import com.dralerix.yuno.data.repository.LocalCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlaylistDetailViewModel(
    private val playlistId: String,
    private val library: LibraryRepository,
    private val cache: LocalCache,
    private val controller: PlaybackController,
) : ViewModel() {

    private val _state = MutableStateFlow(PlaylistDetailUiState())
    val state: StateFlow<PlaylistDetailUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // 1) 先吐出本地缓存（最近一次成功的歌单+tracks），让 UI 立即有内容（离线/弱网也不白屏）
            val cached = runCatching { cache.read("playlist_$playlistId") }.getOrNull()
            // A cache entry that fails to parse counts as no cache, so the screen shows loading
            // instead.
            val parsed = if (cached != null) runCatching { DetailCache.parsePlaylist(cached) }.getOrNull() else null
            parsed?.let { d ->
                _state.update { it.copy(detail = d, loading = false) }
            } ?: _state.update { it.copy(loading = true) }
            _state.update { it.copy(error = null) }
            // 2) 后台拉网，成功则更新 UI 并写入缓存，失败且无缓存才报错
            val net = runCatching { library.playlistDetail(playlistId) }
            net.onSuccess { d ->
                if (d != null) cache.write("playlist_$playlistId", DetailCache.serializePlaylist(d))
                // A null result keeps any detail already shown, so cached content plus a null
                // response leaves the detail and clears the error.
                _state.update { it.copy(detail = d ?: it.detail, loading = false,
                    error = if (d == null && it.detail == null) "歌单加载失败（id=$playlistId）" else null) }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = if (it.detail == null) (e.message ?: "加载失败") else null) }
            }
        }
    }

    /** 播放全部（从头开始）。 */
    fun playAll(shuffle: Boolean = false) {
        viewModelScope.launch {
            val tracks = _state.value.detail?.tracks ?: return@launch
            if (tracks.isEmpty()) return@launch
            // After shuffling, index 0 is a random track rather than the playlist's first.
            val queue = if (shuffle) tracks.shuffled() else tracks
            controller.playQueue(queue, 0)
        }
    }

    /** 从指定曲目开始播放，并把整张歌单作为队列。 */
    fun playTrack(track: Track) {
        viewModelScope.launch {
            val tracks = _state.value.detail?.tracks ?: return@launch
            // A track missing from the list gives -1, which becomes 0, so playback starts from the
            // first track.
            val idx = tracks.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
            controller.playQueue(tracks, idx)
        }
    }

    fun addToQueue(track: Track) { controller.addToQueue(track) }
    fun playNext(track: Track) { controller.playNext(track) }
}
