package com.dralerix.yuno.core.playback

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.dralerix.yuno.MainActivity
import com.dralerix.yuno.core.model.PlaybackState
import com.dralerix.yuno.core.model.RepeatMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Hosts the ExoPlayer (HLS, Widevine through [AppleWidevine]) and its MediaSession; the app's
 * [PlaybackController] drives it through a MediaController. The player's state is published to
 * [PlaybackStateHub], and the Widevine key of each loaded playlist to [WidevineContext].
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null
    private val scope = MainScope()
    private var ticker: Job? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(this)
                    .setDrmSessionManagerProvider { AppleWidevine.drmSessionManager(this) },
            )
            // Music usage with focus handling: another app's playback pauses this one.
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                publish(player)
                if (events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION)) {
                    recordWidevineKey(player)
                }
            }
        })
        // The notification / system UI opens the app on the player sheet (MainActivity reads the
        // extra as autoOpenPlayer).
        val open = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_OPEN_PLAYER, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        session = MediaSession.Builder(this, player)
            .setSessionActivity(
                PendingIntent.getActivity(
                    this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        scope.cancel()
        session?.run {
            player.release()
            release()
        }
        session = null
        PlaybackStateHub.update { PlaybackState() }
        super.onDestroy()
    }

    private fun publish(player: Player) {
        val current = player.currentMediaItem?.toTrack()
        PlaybackStateHub.update {
            PlaybackState(
                currentTrack = current,
                positionMs = player.currentPosition,
                // Until the playlist loads the player knows no duration; the catalog's stands in.
                durationMs = player.duration.takeIf { d -> d != C.TIME_UNSET } ?: current?.durationMs ?: 0L,
                isPlaying = player.isPlaying,
                isBuffering = player.playbackState == Player.STATE_BUFFERING,
                shuffleEnabled = player.shuffleModeEnabled,
                repeatMode = when (player.repeatMode) {
                    Player.REPEAT_MODE_ONE -> RepeatMode.ONE
                    Player.REPEAT_MODE_ALL -> RepeatMode.ALL
                    else -> RepeatMode.OFF
                },
                queue = List(player.mediaItemCount) { i -> player.getMediaItemAt(i).toTrack() },
                queueIndex = if (player.mediaItemCount == 0) -1 else player.currentMediaItemIndex,
            )
        }
        // While playing, the position is refreshed every TICK_MS for the word-by-word lyrics.
        if (player.isPlaying && ticker == null) {
            ticker = scope.launch {
                while (isActive) {
                    delay(TICK_MS)
                    PlaybackStateHub.update { it.copy(positionMs = player.currentPosition) }
                }
            }
        } else if (!player.isPlaying) {
            ticker?.cancel()
            ticker = null
        }
    }

    /** Records the adamId and the Widevine EXT-X-KEY URI of the current item's media playlist. */
    private fun recordWidevineKey(player: Player) {
        val tags = (player.currentManifest as? HlsManifest)?.mediaPlaylist?.tags ?: return
        val uri = tags.firstNotNullOfOrNull { tag ->
            if (tag.startsWith("#EXT-X-KEY") && tag.contains(WIDEVINE_KEYFORMAT, ignoreCase = true)) {
                URI_ATTR.find(tag)?.groupValues?.get(1)
            } else null
        } ?: return
        WidevineContext.record(player.currentMediaItem?.mediaId.orEmpty(), uri)
    }

    private companion object {
        const val TICK_MS = 100L
        const val WIDEVINE_KEYFORMAT = "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"
        val URI_ATTR = Regex("URI=\"([^\"]+)\"")
    }
}
