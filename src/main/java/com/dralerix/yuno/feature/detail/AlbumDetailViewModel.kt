/*
 * Holds the UI state for one album's detail screen and drives playback and library actions from
 * it. Loading starts at construction: a cached copy is shown first if it reads and parses, then
 * the catalog is queried, a returned detail is written to the cache, and the state is updated.
 * Playback and library methods read from the current state, so they do nothing until some detail
 * has loaded.
 */
package com.dralerix.yuno.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.playback.PlaybackController
import com.dralerix.yuno.data.repository.CatalogRepository
import com.dralerix.yuno.data.repository.DetailCache
import com.dralerix.yuno.data.repository.LibraryRepository
import com.dralerix.yuno.data.repository.LocalCache

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumDetailViewModel(
    private val albumId: String,
    private val catalog: CatalogRepository,
    private val library: LibraryRepository,
    private val cache: LocalCache,
    private val controller: PlaybackController,
) : ViewModel() {
    private val _state = MutableStateFlow(AlbumDetailUiState())
    val state: StateFlow<AlbumDetailUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Read and parse failures both become null, so a corrupt cache entry falls back to the
            // loading path.
            val cached = runCatching { cache.read("album_$albumId") }
                .getOrNull()?.let { runCatching { DetailCache.parseAlbum(it) }.getOrNull() }
            if (cached != null) _state.update { it.copy(loading = false, detail = cached) }
            else _state.update { it.copy(loading = true) }
            // Clears the error from any earlier load so a retry starts clean.
            _state.update { it.copy(error = null) }

            val result = runCatching { catalog.albumDetail(albumId) }
            // Only a non-null detail is written, so a null result leaves the cached copy in place.
            result.getOrNull()?.let { detail ->
                cache.write("album_$albumId", DetailCache.serializeAlbum(detail))
            }
            result.onSuccess { detail ->
                _state.update { it.copy(loading = false,
                    detail = detail ?: it.detail,
                    // Error only when neither the refresh nor the cache provided a detail.
                    error = if (detail == null && it.detail == null) "专辑加载失败（id=$albumId）" else null) }
            }.onFailure { e ->
                _state.update {
                    // A failed refresh is reported only when nothing is on screen; with a cached
                    // detail shown, error stays null.
                    it.copy(loading = false,
                        error = if (it.detail == null) e.message ?: "加载失败" else null)
                }
            }
        }
    }

    fun playAll(shuffle: Boolean = false) {
        viewModelScope.launch {
            val tracks = _state.value.detail?.tracks ?: return@launch
            // An empty track list never reaches the controller.
            if (tracks.isEmpty()) return@launch
            controller.playQueue(if (shuffle) tracks.shuffled() else tracks, 0)
        }
    }
    fun playTrack(track: Track) {
        viewModelScope.launch {
            val tracks = _state.value.detail?.tracks ?: return@launch
            // A track not in the list gives -1, which coerceAtLeast turns into 0, so playback
            // starts at the first track.
            val start = tracks.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
            controller.playQueue(tracks, start)
        }
    }
    fun addToQueue(track: Track) = controller.addToQueue(track)
    fun playNext(track: Track) = controller.playNext(track)

    fun addToLibrary() {
        viewModelScope.launch {
            val album = _state.value.detail?.album ?: return@launch
            val ok = library.addAlbumToAppleLibrary(album.id)
            // OR keeps the flag true once set, so a later failed add does not clear it.
            _state.update { it.copy(addedToLibrary = it.addedToLibrary || ok) }
        }
    }
}
