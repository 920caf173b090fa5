/*
 * Drives the playback controller from the app graph: each test logs in, waits for the controller
 * to connect, starts queues from a main-thread coroutine and polls PlaybackStateHub until the
 * expected state shows. The tests cover queue resolving and insertion, transport controls, the
 * preview fallback after a player error, the Widevine licence callback and the flavour a stream
 * lease picks for the Atmos setting.
 */
package com.dralerix.yuno.core.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import com.dralerix.yuno.core.model.RepeatMode
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.network.AudioQuality
import com.dralerix.yuno.testing.AppTest
import com.dralerix.yuno.testing.PlaybackHost
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Playback through the controller that AppGraph builds, against the stand-in. */
class PlaybackControllerTest : AppTest() {
    private val c get() = graph.playbackController
    private val hub get() = PlaybackStateHub.current
    private val songs by lazy { runBlocking { graph.catalogRepository.albumDetail("100001")!!.tracks } }
    private fun ids() = hub.queue.map { it.id }
    /**
     * Launched and not joined, so the test sees playQueue's effects only through the hub.
     */
    private fun play(tracks: List<Track>, start: Int = 0) =
        CoroutineScope(Dispatchers.Main).launch { c.playQueue(tracks, start) }
    private fun await(done: () -> Boolean) = PlaybackHost.runUntil(done = done)

    /**
     * Runs before every test, so each body starts with a logged-in user and a connected
     * controller.
     */
    @Before fun connect() {
        logIn()
        await { c.connected.value }
    }

    @Test fun queuePlaysItsStartTrackResolvesTheRestAndTakesAdditions() {
        val (a, b, d) = songs
        play(listOf(a, b, d), start = 1)
        await { hub.isPlaying && hub.positionMs > 500 }
        // The hub's copy carries the resolved stream URL, so it is cleared before comparing with
        // the unresolved b.
        assertEquals(b, hub.currentTrack?.copy(streamUrl = ""))
        await { hub.queue.size == 3 && hub.queue.all { it.streamUrl.isNotBlank() } }
        // One webPlayback request per track, three in all, once the start track and the rest are
        // resolved.
        assertEquals(3, server.received.count { it.endsWith("/webPlayback") })
        c.pause()
        // Added at the end; played next right after the current item; both resolved in the background.
        // Each waits for its resolve: the controller replaces the index it recorded, which a later insert shifts.
        c.addToQueue(a.copy(id = "200004"))
        await { hub.queue.size == 4 && hub.queue.all { it.streamUrl.isNotBlank() } }
        c.playNext(a.copy(id = "200005"))
        await { hub.queue.size == 5 && hub.queue.all { it.streamUrl.isNotBlank() } }
        assertEquals(listOf(a.id, b.id, "200005", d.id, "200004"), ids())
    }

    @Test fun transportShowsInTheHub() {
        play(songs)
        await { hub.isPlaying }
        c.seekTo(3_000)
        await { hub.positionMs >= 3_000 }
        // At the first item, previous restarts it.
        c.prev()
        await { hub.positionMs < 1_000 }
        assertEquals(0, hub.queueIndex)
        c.next()
        await { hub.queueIndex == 1 }
        c.toggleShuffle()
        await { hub.shuffleEnabled }
        // Three presses step through ALL, ONE and OFF in that order.
        for (mode in listOf(RepeatMode.ALL, RepeatMode.ONE, RepeatMode.OFF)) {
            c.cycleRepeat()
            await { hub.repeatMode == mode }
        }
    }

    @Test fun playerErrorFallsBackToThePreviewOncePerTrack() {
        // gone.m3u8 is not served, so the first play fails and the controller switches to the
        // track's preview.m3u8.
        val broken = songs[0].copy(streamUrl = "${server.baseUrl}/hls/${songs[0].id}/gone.m3u8")
        play(listOf(broken))
        await { hub.isPlaying }
        assertEquals("${server.baseUrl}/hls/${songs[0].id}/preview.m3u8", hub.currentTrack?.streamUrl)
        // The same track failing again gets no second fallback.
        server.reset()
        play(listOf(broken))
        await { server.received.any { it.endsWith("gone.m3u8") } && !hub.isBuffering }
        // Gives a late fallback three seconds of uptime to start before isPlaying is checked.
        val until = SystemClock.uptimeMillis() + 3_000
        await { SystemClock.uptimeMillis() > until }
        assertEquals(false, hub.isPlaying)
        // No catalog request means no preview was looked up this time.
        assertTrue(server.received.none { "/catalog/" in it })
    }

    @Test fun licenceCallbackSendsTheRequestAndSurfacesTheRefusal() {
        // Reads the session manager's private callback field by reflection so a key request can be
        // sent to it directly.
        val callback = DefaultDrmSessionManager::class.java.getDeclaredField("callback")
            .apply { isAccessible = true }.get(AppleWidevine.drmSessionManager(app)) as MediaDrmCallback
        val request = ExoMediaDrm.KeyRequest(byteArrayOf(1, 2, 3), "")
        // With no track id and no key URI recorded, the callback throws before sending anything,
        // as the next assert checks.
        WidevineContext.record("", "")
        assertThrows(IllegalStateException::class.java) { callback.executeKeyRequest(C.WIDEVINE_UUID, request) }
        assertTrue(server.received.none { it.endsWith("acquireWebPlaybackLicense") })
        // With a captured key URI the request goes out, and the stand-in's refusal is the callback's error.
        WidevineContext.record(songs[0].id, "data:text/plain;base64,AAAAOHBzc2g=")
        val refusal = assertThrows(IOException::class.java) { callback.executeKeyRequest(C.WIDEVINE_UUID, request) }
        assertTrue(refusal.message!!, refusal.message!!.startsWith("HTTP 403 for POST"))
    }

    @Test fun leaseRanksFlavoursByTheAtmosSetting() {
        // The last path segment of the resolved URL names the flavour the lease picked.
        fun leased() = runBlocking { graph.streamResolver.resolve(songs[0]) }!!.streamUrl.substringAfterLast('/')
        try {
            AudioQuality.setDolbyAtmos(false)
            assertEquals("28_ctrp256.m3u8", leased())
            AudioQuality.setDolbyAtmos(true)
            assertEquals("58_ec3-atmos.m3u8", leased())
        } finally {
            AudioQuality.setDolbyAtmos(false)
        }
    }
}
