package com.dralerix.yuno.feature.player

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.dralerix.yuno.core.playback.PlaybackStateHub
import com.dralerix.yuno.testing.AppTest
import com.dralerix.yuno.testing.PlaybackHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * At the mini player: it shows the playing track, its buttons act, a drag opens the sheet,
 * back closes it, and the media session's activity intent opens it again.
 */
class MiniPlayerTest : AppTest() {
    private val hub get() = PlaybackStateHub.current
    private fun await(done: () -> Boolean) = PlaybackHost.runUntil { compose.waitForIdle(); done() }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun described(name: String) = compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty()

    @Test fun showsThePlayingTrackActsAndOpensThePlayer() {
        logIn()
        val scenario = launch()
        await { graph.playbackController.connected.value }
        val tracks = runBlocking { graph.catalogRepository.albumDetail("100002")!!.tracks }
        CoroutineScope(Dispatchers.Main).launch { graph.playbackController.playQueue(tracks, 1) }
        await { shown("Tidewater") && described("暂停") && hub.isPlaying }
        compose.onNodeWithContentDescription("暂停").performClick()
        await { !hub.isPlaying && described("播放") }
        compose.onNodeWithContentDescription("下一首").performClick()
        await { shown("Driftwood Avenue") }
        compose.onNodeWithText("Driftwood Avenue").performTouchInput { swipeUp(bottom, top - 200f) }
        await { described("收起") }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await { !described("收起") }
        // The media session's activity intent brings the app back on the player sheet.
        scenario.close()
        launch(shadowOf(PlaybackHost.playbackService.sessions.single().sessionActivity).savedIntent).use {
            compose.mainClock.advanceTimeBy(300) // AppNavHost waits 200 ms before it raises the sheet
            await { described("收起") }
        }
    }
}
