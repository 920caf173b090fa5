package com.dralerix.yuno.feature.search

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.dralerix.yuno.core.playback.PlaybackStateHub
import com.dralerix.yuno.testing.AppTest
import com.dralerix.yuno.testing.PlaybackHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchScreenTest : AppTest() {

    /**
     * Matches the node with a set-text action; a single-node lookup like this fails if the screen
     * shows more than one editable field.
     */
    private val field get() = compose.onNode(hasSetTextAction())

    private fun openSearch() {
        logIn(); launch()
        waitForText("主页")
        compose.onNodeWithContentDescription("搜索").performClick()
        waitForText("搜索歌曲、专辑或歌手")
    }

    private fun tab(label: String) {
        // Requiring a click action picks the tab itself rather than other text with the same
        // label; waitForIdle lets the new tab's content settle before the asserts.
        compose.onNode(hasText(label) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /**
     * Only Apple catalog searches count, so album-detail and other requests made by the screen
     * leave the tally alone.
     */
    private fun searches() = server.received.filter { "/search?" in it && "api.music.apple.com" in it }

    /**
     * These check immediately, without waiting, so callers first wait for some text of the
     * expected state.
     */
    private fun shown(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }
    private fun absent(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertDoesNotExist() }

    @Test fun typingSearchesOnceAndEachTabShowsItsResultsAndAnArtistSearchesByName() {
        openSearch()
        // A burst of typing sends one search, for the whole term.
        field.performTextInput("au")
        field.performTextInput("rora")
        waitForText("Glass Horizon")
        assertEquals(1, searches().size)
        // The trailing & shows the term ended there, so the request carried the whole word and not
        // a prefix.
        assertTrue("term=aurora&" in searches()[0])
        shown("Slow Satellite"); absent("Lanterns", "Northern Lights")

        tab("专辑")
        shown("Northern Lights", "Paper Moons"); absent("Glass Horizon", "Signal Fire")
        tab("歌手")
        shown("Aurora Lane"); absent("Northern Lights", "Glass Horizon")

        compose.onNodeWithText("Aurora Lane").performClick()
        // Runs the looper clock: with the field unfocused nothing else moves it past the debounce.
        PlaybackHost.runUntil { searches().size == 2 }
        // A space in the query may be encoded as %20 or +, so either form passes.
        assertTrue(searches()[1].contains("term=Aurora%20Lane&") || searches()[1].contains("term=Aurora+Lane&"))
        field.assert(hasText("Aurora Lane"))
    }

    @Test fun anAlbumOpensItsDetail() {
        openSearch()
        field.performTextInput("northern")
        tab("专辑")
        waitForText("Northern Lights")
        compose.onNodeWithText("Northern Lights").performClick()
        waitForText("3 首", substring = true)
        assertTrue(server.received.any { "/v1/catalog/us/albums/100001" in it })
    }

    @Test fun aSongPlaysWithTheSongResultsAsQueueAndItsMenuQueuesOthers() {
        openSearch()
        field.performTextInput("aurora")
        waitForText("Slow Satellite")
        compose.onNodeWithText("Slow Satellite").performClick()
        PlaybackHost.runUntil { PlaybackStateHub.current.currentTrack?.id == "200002" }
        // The queue is the song results in their order, started at the tapped one.
        assertEquals(listOf("200001", "200002", "200003", "200011", "200012"), PlaybackStateHub.current.queue.map { it.id })
        // 200002 sits second in the song results, so the queue starts at index 1.
        assertEquals(1, PlaybackStateHub.current.queueIndex)

        compose.onNodeWithText("Glass Horizon").performTouchInput { longClick() }
        compose.onNodeWithText("下一首播放").performClick()
        PlaybackHost.runUntil { PlaybackStateHub.current.queue.size == 6 }
        val index = PlaybackStateHub.current.queueIndex
        // Queue-next inserts Glass Horizon (200001) directly after the current index; the size
        // going 5 to 6 marks that it landed.
        assertEquals("200001", PlaybackStateHub.current.queue[index + 1].id)

        compose.onNodeWithText("Winter Radio").performTouchInput { longClick() }
        compose.onNodeWithText("添加到播放队列").performClick()
        PlaybackHost.runUntil { PlaybackStateHub.current.queue.size == 7 }
        // Add-to-queue appends, so the seventh entry is Winter Radio at the end.
        assertEquals("200003", PlaybackStateHub.current.queue.last().id)
    }

    @Test fun noMatchAnEmptyQueryAndAFailingServerEachShowTheirOwnState() {
        openSearch()
        field.performTextInput("zzz")
        waitForText("没有找到相关歌曲")
        tab("歌手")
        shown("没有找到相关歌手")

        field.performTextClearance()
        waitForText("搜索歌曲、专辑或歌手")
        absent("没有找到相关歌手")

        // With the server failing, the next search shows the error state and no earlier results
        // stay on screen.
        server.failing = true
        field.performTextInput("aurora")
        waitForText("搜索失败")
        absent("Aurora Lane")
    }
}
