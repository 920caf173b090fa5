package com.dralerix.yuno.feature.player

import android.content.pm.ActivityInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import com.dralerix.yuno.MainActivity
import com.dralerix.yuno.core.model.RepeatMode
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.network.LyricsSourcePref
import com.dralerix.yuno.core.playback.PlaybackStateHub
import com.dralerix.yuno.testing.AppTest
import com.dralerix.yuno.testing.PlaybackHost
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The full player over a playing queue, opened from the mini player. */
@Config(qualifiers = "w400dp-h900dp")
class FullPlayerTest : AppTest() {
    lateinit var scenario: ActivityScenario<MainActivity>
    val hub get() = PlaybackStateHub.current

    fun album(id: String) = runBlocking { graph.catalogRepository.albumDetail(id)!!.tracks }

    /** Logs in, starts the app, plays [tracks] from [start] and opens the full player from the mini player. */
    fun openPlayer(tracks: List<Track>, start: Int = 0) {
        logIn()
        scenario = launch()
        await { graph.playbackController.connected.value }
        CoroutineScope(Dispatchers.Main).launch { graph.playbackController.playQueue(tracks, start) }
        awaitText(tracks[start].title)
        await { hub.isPlaying }
        compose.onAllNodesWithText(tracks[start].title).onLast().performClick()
        await { described("收起") }
    }

    /** Runs the app's looper (and the player's clock) and the UI until [done]. */
    fun await(done: () -> Boolean) {
        PlaybackHost.runUntil(done = { compose.waitForIdle(); done() })
    }

    fun awaitText(text: String) = await { shown(text) }
    fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun described(name: String) = compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty()

    /** The full player's button; the mini player under the sheet shares some names and comes first. */
    fun button(name: String): SemanticsNodeInteraction = compose.onAllNodesWithContentDescription(name).onLast()

    @After fun resetLyricsSource() = LyricsSourcePref.setMode(LyricsSourcePref.Mode.AUTO)

    @Test fun showsTheTrackAndItsControlsDrivePlayback() {
        val tracks = album("100001")
        openPlayer(tracks, start = 1)
        assertTrue(shown("Aurora Lane") && compose.onAllNodesWithText("Slow Satellite").fetchSemanticsNodes().size >= 2)
        button("暂停").performClick()
        await { !hub.isPlaying }
        button("下一首").performClick()
        await { hub.queueIndex == 2 }
        button("上一首").performClick()
        await { hub.queueIndex == 1 }
        // Swiping the cover to the left goes on to the next track, to the right back.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.8f, height * 0.3f), Offset(width * 0.1f, height * 0.3f), 300) }
        await { hub.queueIndex == 2 }
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.1f, height * 0.3f), Offset(width * 0.8f, height * 0.3f), 300) }
        await { hub.queueIndex == 1 }
        button("随机播放").performClick()
        await { hub.shuffleEnabled }
        button("循环关闭").performClick()
        await { hub.repeatMode == RepeatMode.ALL }
        button("列表循环").performClick()
        await { hub.repeatMode == RepeatMode.ONE }
        button("单曲循环").performClick()
        await { hub.repeatMode == RepeatMode.OFF }
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        await { hub.positionMs >= hub.durationMs / 2 }
        button("收藏").performClick()
        await { runBlocking { graph.favoriteStore.ids.first() } == setOf(tracks[1].id) && described("取消收藏") }
        button("播放").performClick()
        await { hub.isPlaying }
    }

    @Test fun landscapePlayerOpensAndCloses() {
        openPlayer(album("100003").drop(1))
        // 全屏播放 turns the activity to landscape; back returns to the portrait player.
        compose.onNodeWithText("全屏播放").performClick()
        await { orientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && !described("收起") }
        // The centre cover: a double tap pauses, then a tap plays again.
        compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.25f, height * 0.5f)) }
        await { !hub.isPlaying }
        compose.onRoot().performTouchInput { click(Offset(width * 0.25f, height * 0.5f)) }
        // A single tap counts once the double-tap wait is over.
        compose.mainClock.advanceTimeBy(500)
        await { hub.isPlaying }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await { orientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && described("收起") }
    }

    @Test fun queueReordersRemovesAndJumps() {
        openPlayer(album("100001"), start = 1)
        button("暂停").performClick()
        button("播放队列").performClick()
        awaitText("Winter Radio")
        // A long press lifts the row; dragging it up two rows, one at a time, moves it to the top.
        compose.onNodeWithText("Winter Radio").performTouchInput {
            down(center)
            advanceEventTime(1_000)
            moveBy(Offset(0f, -height * 1.3f))
            moveBy(Offset(0f, -height * 1.1f))
            up()
        }
        await { hub.queue.map { it.id } == listOf("200003", "200001", "200002") }
        assertEquals(2, hub.queueIndex)
        compose.onAllNodesWithContentDescription("移出队列")[1].performClick()
        await { hub.queue.map { it.id } == listOf("200003", "200002") }
        compose.onNodeWithText("Winter Radio").performClick()
        await { hub.currentTrack?.id == "200003" }
    }

    @Test fun lyricsFromAppleLrclibAndNetEase() {
        // Apple line TTML (no syllable lyrics), LRCLIB found by search, NetEase YRC.
        openPlayer(listOf(album("100001")[1], album("100002")[1], album("100003")[0]))
        button("暂停").performClick()
        button("歌词").performClick()
        awaitText("Slow satellite, turning in the dark")
        button("下一首").performClick()
        awaitText("Tidewater rising slow")
        button("下一首").performClick()
        awaitText("Static bloom on the wire")
        val asked = server.received
        assertTrue(asked.any { "/songs/200002/lyrics" in it })
        assertTrue(asked.any { "/lrclib.net/api/search" in it })
        assertTrue(asked.any { "/api/song/lyric?id=1902" in it })
    }

    @Test fun noLyricsWhenTheOnlyTimelineIsInvalid() {
        // Winter Radio's Apple TTML is all zero; with Apple only, nothing else may stand in.
        LyricsSourcePref.setMode(LyricsSourcePref.Mode.APPLE_ONLY)
        openPlayer(listOf(album("100001")[2]))
        button("歌词").performClick()
        awaitText("暂无歌词")
        assertTrue(server.received.any { "/songs/200003/syllable-lyrics" in it })
        assertTrue(server.received.none { "lrclib.net" in it })
    }

    @Test fun currentLineFollowsThePositionAndATappedLineSeeks() {
        // Lyrics from the disk cache, timed within the stand-in's 5 s stream.
        File(app.cacheDir, "lyrics").apply { mkdirs() }.resolve("200006.lrc")
            .writeText("[00:00.50]First light\n[00:02.00]Second wind\n[00:03.50]Third time")
        openPlayer(listOf(album("100002")[2]))
        await { hub.positionMs in 2_100..3_000 }
        button("暂停").performClick()
        button("歌词").performClick()
        // The current line is drawn by the karaoke canvas, the others are plain text.
        awaitText("First light")
        assertTrue(shown("Third time") && !shown("Second wind"))
        compose.onNodeWithText("First light").performClick()
        await { hub.positionMs < 1_000 && shown("Second wind") && !shown("First light") }
        // A long press focuses a line; the next tap only dismisses the focus.
        compose.onNodeWithText("Third time").performTouchInput { longClick() }
        compose.waitForIdle()
        compose.onNodeWithText("Second wind").performClick()
        compose.waitForIdle()
        assertTrue(hub.positionMs < 1_000)
        compose.onNodeWithText("Second wind").performClick()
        await { hub.positionMs >= 2_000 }
    }

    fun orientation(): Int {
        var o = 0
        scenario.onActivity { o = it.requestedOrientation }
        return o
    }
}
