package com.dralerix.yuno.core.playback

import com.dralerix.yuno.core.model.Track

/**
 * Finds a playable source for a track; [PlaybackController] calls it for the start track first and
 * for the rest of the queue in the background.
 */
interface StreamResolver {
    /** The same track with its `streamUrl` filled, or null when no stream could be leased. */
    suspend fun resolve(track: Track): Track?

    /** An alternative source after a player error (tried once per track), or null when none. */
    suspend fun resolveFallback(track: Track): Track?
}
