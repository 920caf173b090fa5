package com.dralerix.yuno.core.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import com.dralerix.yuno.core.model.Track

/** The stream URL also rides in the extras: items sent on to controllers lose their uri. */
private const val EXTRA_STREAM_URL = "yuno.streamUrl"

/**
 * A queue entry for the player. A blank streamUrl still gives an item (the session refuses items
 * without a uri); the controller replaces it once resolved. Leased streams are HLS; previews and
 * blank entries are left to the player's inference.
 */
fun Track.toMediaItem(): MediaItem = MediaItem.Builder()
    .setMediaId(id)
    .setUri(streamUrl)
    .setMimeType(if (streamUrl.substringBefore('?').endsWith(".m3u8")) MimeTypes.APPLICATION_M3U8 else null)
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(album)
            .setArtworkUri(artworkUrl.takeIf { it.isNotBlank() }?.let(Uri::parse))
            .setDurationMs(durationMs.coerceAtLeast(0))
            .setExtras(Bundle().apply { putString(EXTRA_STREAM_URL, streamUrl) })
            .build(),
    )
    .build()

/** The [Track] a queued item was made from (see [toMediaItem]). */
fun MediaItem.toTrack(): Track = Track(
    id = mediaId,
    title = mediaMetadata.title?.toString().orEmpty(),
    artist = mediaMetadata.artist?.toString().orEmpty(),
    album = mediaMetadata.albumTitle?.toString().orEmpty(),
    artworkUrl = mediaMetadata.artworkUri?.toString().orEmpty(),
    durationMs = mediaMetadata.durationMs ?: 0L,
    streamUrl = mediaMetadata.extras?.getString(EXTRA_STREAM_URL) ?: localConfiguration?.uri?.toString().orEmpty(),
)
