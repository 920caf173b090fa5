package com.dralerix.yuno.core.playback

import androidx.test.core.app.ApplicationProvider
import com.dralerix.yuno.YunoApp
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.network.auth.AppleCredentials
import com.dralerix.yuno.testing.PlaybackHost
import com.dralerix.yuno.testing.StubServerPlugin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class SpikeTest : com.dralerix.yuno.testing.AppTest() {
    @Test fun spike() {
        logIn()
        val c = graph.playbackController
        PlaybackHost.runUntil { c.connected.value }
        val tracks = listOf("200001", "200002", "200003").map { Track(it, "t$it", "a", "al", "", 200_000) }
        var done = false
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch { c.playQueue(tracks, 0); done = true }
        PlaybackHost.runUntil { done }
        println("STATE0 ${PlaybackStateHub.current}")
        runCatching { PlaybackHost.runUntil(5000) { PlaybackStateHub.current.isPlaying } }.onFailure { println("NOPLAY $it") }
        println("STATE1 ${PlaybackStateHub.current}")
        runCatching { PlaybackHost.runUntil(5000) { PlaybackStateHub.current.positionMs > 1000 } }.onFailure { println("NOPOS $it") }
        println("STATE2 ${PlaybackStateHub.current}")
        println("RECV ${StubServerPlugin.server.received}")
    }
}
