/*
 * Immutable snapshot of the player: current track, position, duration, flags and the queue with
 * its current index, from which the navigation flags are derived.
 */
package com.dralerix.yuno.core.model

data class PlaybackState(
    val currentTrack: Track? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val shuffleEnabled: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.OFF,
    val queue: List<Track> = emptyList(),
    val queueIndex: Int = -1,
) {
    val hasTrack: Boolean get() = currentTrack != null
    /**
     * With shuffle on, a next track counts as available even at the queue's last index.
     */
    val hasNext: Boolean get() = currentTrack != null && (shuffleEnabled || queueIndex < queue.lastIndex)
    /**
     * Likewise, shuffle makes a previous track available even at index 0.
     */
    val hasPrev: Boolean get() = currentTrack != null && (shuffleEnabled || queueIndex > 0)
}
