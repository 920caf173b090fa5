/*
 * Opens home for a logged-in user, scrolls its list to each shelf title and a card, then taps a
 * recently played card and checks the queue it starts.
 */
package com.dralerix.yuno.feature.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.dralerix.yuno.core.playback.PlaybackStateHub
import com.dralerix.yuno.testing.AppTest
import com.dralerix.yuno.testing.PlaybackHost
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeScreenTest : AppTest() {

    @Test fun homeShowsItsShelvesAndARecentlyPlayedCardPlaysWithItsShelf() {
        logIn(); launch()
        waitForText("继续播放")
        // The list is found as the node with a vertical scroll range, since shelves lower down are
        // off screen until scrolled to.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        listOf("为你推荐", "Paper Moons", "为你精选的歌单", "热门专辑", "Glass Horizon").forEach {
            list.performScrollToNode(hasText(it))
        }
        compose.onNodeWithText("Glass Horizon").performClick()
        PlaybackHost.runUntil { PlaybackStateHub.current.currentTrack?.id == "200001" }
        val s = PlaybackStateHub.current
        // Glass Horizon plays at index 1 of its shelf's four tracks, not as a queue of one.
        assertEquals(listOf("200009", "200001", "200007", "200004") to 1, s.queue.map { it.id } to s.queueIndex)
    }
}
