/*
 * Exposes the shared playback state to the player screen and forwards user actions to the playback
 * controller. Each per-field flow maps the one hub state and drops repeats, so a collector sees a
 * change only when that field changes. A collector started at construction watches the current
 * track and starts a lyrics lookup for each new one, cancelling the previous lookup. Lyrics and a
 * loading flag are held in private state flows. Favorite, queue and playAt actions run in
 * viewModelScope coroutines, while the other actions call the controller directly.
 */
package com.dralerix.yuno.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dralerix.yuno.core.model.Lyrics
import com.dralerix.yuno.core.model.PlaybackState
import com.dralerix.yuno.core.model.RepeatMode
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.playback.PlaybackController
import com.dralerix.yuno.core.playback.PlaybackStateHub
import com.dralerix.yuno.data.repository.FavoriteStore
import com.dralerix.yuno.data.repository.LyricsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * PlayerViewModel: single source [PlaybackStateHub.state]; per-field Flow mirrors of it.
 */
class PlayerViewModel(
    private val controller: PlaybackController,
    private val lyricsRepository: LyricsRepository,
    private val favoriteStore: FavoriteStore
) : ViewModel() {

    /**
     * Holds the lookup in flight; without cancelling it first, a lookup for an earlier track could
     * finish last and overwrite the lyrics.
     */
    private var lyricsJob: Job? = null

    /**
     * playAt reads this directly for a snapshot of the current queue.
     */
    val playback: StateFlow<PlaybackState> = PlaybackStateHub.state

    /**
     * Each of these emits the field's current value first, because the source is a StateFlow.
     */
    val trackFlow: Flow<Track?> =
        playback.map { it.currentTrack }.distinctUntilChanged()
    val positionMsFlow: Flow<Long> =
        playback.map { it.positionMs }.distinctUntilChanged()
    val durationMsFlow: Flow<Long> =
        playback.map { it.durationMs }.distinctUntilChanged()
    val isPlayingFlow: Flow<Boolean> =
        playback.map { it.isPlaying }.distinctUntilChanged()
    val shuffleFlow: Flow<Boolean> =
        playback.map { it.shuffleEnabled }.distinctUntilChanged()
    val repeatFlow: Flow<RepeatMode> =
        playback.map { it.repeatMode }.distinctUntilChanged()
    val queueFlow: Flow<List<Track>> =
        playback.map { it.queue }.distinctUntilChanged()
    val queueIndexFlow: Flow<Int> =
        playback.map { it.queueIndex }.distinctUntilChanged()

    /**
     * These are declared above the init block because the collector launched there writes them.
     */
    private val _lyrics = MutableStateFlow<Lyrics?>(null)
    val lyrics: StateFlow<Lyrics?> = _lyrics.asStateFlow()

    private val _lyricsLoading = MutableStateFlow(false)
    val lyricsLoading: StateFlow<Boolean> = _lyricsLoading.asStateFlow()

    init {
        // react to track change and reload lyrics
        viewModelScope.launch {
            // Because trackFlow drops equal values, a position or play-state update for the same
            // track does not restart the lookup.
            trackFlow.collect { track ->
                if (track == null) {
                    // With no current track, a pending lookup is cancelled so it can't set lyrics.
                    lyricsJob?.cancel()
                    _lyrics.value = null
                    _lyricsLoading.value = false
                } else {
                    loadLyrics(track)
                }
            }
        }
    }

    val favoriteIds: Flow<Set<String>> = favoriteStore.ids

    private fun loadLyrics(track: Track) {
        lyricsJob?.cancel()
        lyricsJob = viewModelScope.launch {
            _lyricsLoading.value = true
            // Clearing first keeps the previous track's lyrics from showing while the new lookup
            // runs.
            _lyrics.value = null // clear before loading
            _lyrics.value = lyricsRepository.getLyrics(track)
            _lyricsLoading.value = false
        }
    }

    // ── favorites ─────────────────────────────────────────────────────────────

    fun toggleFavorite(trackId: String) {
        // The toggle runs in viewModelScope, so it is cancelled if the view model is cleared
        // before it completes.
        viewModelScope.launch {
            favoriteStore.toggle(trackId)
        }
    }

    // ── playback actions ──────────────────────────────────────────────────────

    fun togglePlayPause() {
        controller.playPause()
    }

    fun next() {
        controller.next()
    }

    fun previous() {
        controller.prev()
    }

    fun seekTo(positionMs: Long) {
        controller.seekTo(positionMs)
    }

    /** Jump to a track in the current queue by index. */
    fun playAt(index: Int) {
        val queue = playback.value.queue
        // The index is checked against the queue as it stands at call time; for a three-track
        // queue, index 3 or -1 does nothing.
        if (index in queue.indices) {
            viewModelScope.launch {
                controller.playQueue(queue, index)
            }
        }
    }

    fun moveInQueue(from: Int, to: Int) {
        viewModelScope.launch {
            controller.moveInQueue(from, to)
        }
    }

    fun removeFromQueue(index: Int) {
        viewModelScope.launch {
            controller.removeFromQueue(index)
        }
    }

    fun toggleShuffle() {
        controller.toggleShuffle()
    }

    fun cycleRepeat() {
        controller.cycleRepeat()
    }
}
