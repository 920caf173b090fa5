package com.dralerix.yuno.data.playback

import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.network.api.AppleMusicApi
import com.dralerix.yuno.core.network.api.ApplePlaybackApi
import com.dralerix.yuno.core.playback.StreamResolver

/**
 * Apple Music sources: the leased HLS stream (webPlayback), and the catalog's 30-second preview as
 * the fallback after a player error.
 */
class AppleStreamResolver(
    private val playbackApi: ApplePlaybackApi,
    private val musicApi: AppleMusicApi,
) : StreamResolver {

    override suspend fun resolve(track: Track): Track? =
        playbackApi.fetchStreamUrl(track.id)?.let { track.copy(streamUrl = it) }

    // A song without previews gives null, so the controller leaves the failed item as it is.
    override suspend fun resolveFallback(track: Track): Track? =
        musicApi.songPreviewUrl(track.id)?.takeIf { it.isNotBlank() }?.let { track.copy(streamUrl = it) }
}
