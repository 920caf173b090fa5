package com.dralerix.yuno.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.playback.PlaybackController
import com.dralerix.yuno.data.repository.CatalogRepository
import com.dralerix.yuno.data.repository.HomeCache
import com.dralerix.yuno.data.repository.LocalCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads the home feed, caches it locally, and drives playback. */
class HomeViewModel(
    private val catalog: CatalogRepository,
    private val cache: LocalCache,
    private val controller: PlaybackController,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init {
        // Loading starts as soon as the view model is created, so the first collector sees cached
        // or loading state.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // 1) Show the cached feed first, if there is one.
            val cached = runCatching { cache.read("home") }.getOrNull()
                ?.let { json -> runCatching { HomeCache.parse(json) }.getOrNull() }
            if (!cached.isNullOrEmpty()) {
                _state.update { it.copy(loading = false, sections = cached) }
            } else {
                // Nothing cached to display: show the spinner.
                _state.update { it.copy(loading = true) }
            }

            // The error is cleared only after cached sections are shown, so a stale message never
            // sits beside fresh cached content.
            _state.update { it.copy(error = null) }

            // 2) Fetch fresh data from the backend.
            runCatching { catalog.homeSections() }
                .onSuccess { fresh ->
                    cache.write("home", HomeCache.serialize(fresh))
                    _state.update { it.copy(loading = false, sections = fresh, error = null) }
                }
                .onFailure { e ->
                    _state.update {
                        // Keep showing cached content; only surface an error if we have nothing.
                        val msg = if (it.sections.isEmpty()) e.message ?: "加载失败，检查网络或登录状态" else null
                        // When cached sections were shown, the error stays null on failure; the
                        // message appears only when nothing is displayed.
                        it.copy(loading = false, error = msg)
                    }
                }
        }
    }

    /** Play [track] within the surrounding [queue]. */
    fun playTrack(track: Track, queue: List<Track>) {
        viewModelScope.launch {
            // An empty queue falls back to a one-item queue holding just this track, so the index
            // is 0.
            val list = queue.ifEmpty { listOf(track) }
            // If the track is not in the queue, indexOfFirst gives -1, so playback starts from the
            // first entry instead of failing.
            val index = list.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
            controller.playQueue(list, index)
        }
    }

    fun playAlbum(album: Album) {
        viewModelScope.launch {
            // A null or failed album detail means nothing is played and no error is reported.
            runCatching { catalog.albumDetail(album.id) }.getOrNull()?.let { detail ->
                controller.playQueue(detail.tracks, 0)
            }
        }
    }
}
