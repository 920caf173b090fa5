package com.dralerix.yuno.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dralerix.yuno.core.model.SearchResults
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.playback.PlaybackController
import com.dralerix.yuno.data.repository.CatalogRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 搜索 VM：输入停顿后才发一次搜索，结果按歌曲/专辑/歌手分栏。 */
class SearchViewModel(
    private val catalog: CatalogRepository,
    private val controller: PlaybackController,
) : ViewModel() {

    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    /** The pending or running search; each keystroke cancels it and starts a new one. */
    private var searchJob: Job? = null

    fun onQueryChange(query: String) {
        searchJob?.cancel()
        val term = query.trim()
        // A blank query is the starting screen again: no results, no error, nothing in flight.
        if (term.isEmpty()) {
            _state.update { it.copy(query = query, searching = false, results = SearchResults(), error = null) }
            return
        }
        _state.update { it.copy(query = query, searching = true) }
        searchJob = viewModelScope.launch {
            // 输入停顿 300ms 再搜；期间再输入会取消本次，一串连续输入只发一次请求。
            delay(DEBOUNCE_MS)
            try {
                val results = catalog.search(term)
                _state.update { it.copy(searching = false, results = results, error = null) }
            } catch (e: CancellationException) {
                // Superseded by newer input, which owns the state now.
                throw e
            } catch (e: Exception) {
                // Old results belong to another term, so they are dropped along with the failure.
                _state.update {
                    it.copy(searching = false, results = SearchResults(), error = e.message ?: "检查网络或登录状态")
                }
            }
        }
    }

    fun setTab(tab: SearchTab) {
        _state.update { it.copy(tab = tab) }
    }

    /** Play [track] with [queue] (the song results) as the queue. */
    fun play(track: Track, queue: List<Track>) {
        viewModelScope.launch {
            val list = queue.ifEmpty { listOf(track) }
            // A track missing from the queue starts the queue from its first entry.
            val index = list.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
            controller.playQueue(list, index)
        }
    }

    fun addToQueue(track: Track) = controller.addToQueue(track)

    fun playNext(track: Track) = controller.playNext(track)

    private companion object {
        const val DEBOUNCE_MS = 300L
    }
}
