package com.dralerix.yuno.feature.detail

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dralerix.yuno.core.playback.PlaybackStateHub
import com.dralerix.yuno.testing.AppTest
import com.dralerix.yuno.testing.PlaybackHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DetailScreensTest : AppTest() {

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Waits until [id] plays and gives the queue's ids and the playing index. */
    private fun playing(id: String): Pair<List<String>, Int> {
        PlaybackHost.runUntil { PlaybackStateHub.current.currentTrack?.id == id }
        return PlaybackStateHub.current.let { s -> s.queue.map { it.id } to s.queueIndex }
    }

    @Test fun aLibraryPlaylistOpensAndPlaysFromTheTappedTrack() {
        logIn(); val scenario = launch()
        waitForText("资料库")
        compose.onNodeWithText("资料库").performClick()
        waitForText("Road Trip")
        compose.onNodeWithText("Road Trip").performClick()
        waitForText("Lanterns")
        compose.onNodeWithText("Lanterns").performClick()
        assertEquals(listOf("200001", "200004", "200007") to 1, playing("200004"))
        // 晚安 holds 晚风 twice: both rows show, and the whole playlist is the queue.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("晚安")
        compose.onNodeWithText("晚安").performClick()
        waitForText("蓝色信封")
        assertEquals(2, compose.onAllNodesWithText("晚风").fetchSemanticsNodes().size)
        compose.onNodeWithText("蓝色信封").performClick()
        assertEquals(listOf("200009", "200010", "200009") to 1, playing("200010"))
    }

    @Test fun albumDetailAddsTheAlbumToTheLibraryPlaysAllAndShuffles() {
        logIn(); val scenario = launch()
        // Paper Moons is recommended on home and not yet in the library.
        waitForText("Paper Moons")
        compose.onNodeWithText("Paper Moons").performClick()
        waitForText("Origami Sky")

        // The add button is the last round glass button on the page (the first is back).
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onLast().performClick()
        compose.waitUntil(5_000) { server.received.any { it.startsWith("POST /api.music.apple.com/v1/me/library?") } }
        assertTrue(server.received.last { it.startsWith("POST") }.endsWith("=100005"))

        click("播放全部")
        assertEquals(listOf("200011", "200012") to 0, playing("200011"))
        // 随机播放 plays the album in a random order, so within a few tries it starts with the second track.
        assertTrue((1..12).any {
            click("随机播放")
            runCatching { PlaybackHost.runUntil(2_000) { PlaybackStateHub.current.queue.firstOrNull()?.id == "200012" } }.isSuccess
        })
        assertEquals(listOf("200012", "200011") to 0, playing("200012"))

        // Back on the main screen, the library lists the added album.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("资料库")
        compose.onNodeWithText("资料库").performClick()
        waitForText("Northern Lights")
        click("专辑")
        waitForText("Paper Moons")
    }
}
