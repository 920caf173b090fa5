/*
 * Library-tab UI tests: each logs in, launches the app, opens 资料库 and then drives the list through
 * AppTest's Compose rule while playback is checked through PlaybackStateHub. Filter chips are
 * clicked by label, and the shown and absent helpers check which texts each filter leaves in the
 * tree. The cases cover a song list that spans two pages, a favourite that survives a new
 * Activity, and the error row's retry once the server answers again.
 */
package com.dralerix.yuno.feature.library

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.dralerix.yuno.core.playback.PlaybackStateHub
import com.dralerix.yuno.testing.AppTest
import com.dralerix.yuno.testing.PlaybackHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LibraryScreenTest : AppTest() {

    private fun openLibrary() {
        waitForText("资料库")
        compose.onNodeWithText("资料库").performClick()
    }

    /**
     * Matching on a click action as well as the label keeps a plain text with the same words from
     * being picked instead of the chip.
     */
    private fun filter(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /**
     * onNodeWithText fails when more than one node matches, so shown also checks that each text
     * appears only once.
     */
    private fun shown(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }
    private fun absent(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertDoesNotExist() }

    @Test fun libraryShowsSongsPastOnePageAlbumsPlaylistsAndEachFilterItsOwn() {
        logIn(); launch(); openLibrary()
        waitForText("Road Trip")
        // 127 songs come in two pages; the last one is on the second.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        listOf("晚安", "Northern Lights", "Glass Horizon", "(Demo 120)").forEach {
            list.performScrollToNode(hasText(it, substring = true))
        }
        // Scrolling back to the top puts the first rows into composition again for the filter
        // steps that follow.
        list.performScrollToIndex(0)

        // waitForIdle lets the list recompose under the new filter before its rows are checked.
        filter("歌曲"); compose.waitForIdle()
        shown("Glass Horizon"); absent("Road Trip", "Northern Lights")
        // A song plays with the library's songs as its queue.
        compose.onNodeWithText("Slow Satellite").performClick()
        PlaybackHost.runUntil { PlaybackStateHub.current.currentTrack?.id == "200002" }
        // Slow Satellite is the library's second song, so the queue is all 127 songs with index 1.
        assertEquals(127 to 1, PlaybackStateHub.current.let { it.queue.size to it.queueIndex })
        filter("专辑"); compose.waitForIdle()
        shown("Northern Lights", "Harbor Songs", "夏日来信"); absent("Road Trip", "Glass Horizon")
        filter("播放列表"); compose.waitForIdle()
        shown("Road Trip", "晚安"); absent("Northern Lights", "Glass Horizon")
        filter("本地收藏"); compose.waitForIdle()
        // No song has been hearted yet, so this filter shows none of the library's items.
        absent("Road Trip", "Northern Lights", "Glass Horizon")
    }

    @Test fun aHeartedSongShowsUnderFavouritesPersistsAndUnhearts() {
        logIn(); val first = launch(); openLibrary()
        filter("歌曲")
        waitForText("Glass Horizon")
        // The first row is the library's first song, Glass Horizon.
        compose.onAllNodesWithContentDescription("收藏")[0].performClick()
        // Exactly one 取消收藏 button means only the tapped row flipped to hearted.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size == 1
        }
        filter("本地收藏"); compose.waitForIdle()
        shown("Glass Horizon"); absent("Slow Satellite")

        // A new start of the Activity (new view model) reads the stored favourites again.
        first.close()
        launch(); openLibrary()
        filter("本地收藏")
        waitForText("Glass Horizon")
        compose.onAllNodesWithContentDescription("取消收藏")[0].performClick()
        compose.waitUntil(5_000) {
            // The row leaving the favourites list shows that the unheart was applied.
            compose.onAllNodesWithText("Glass Horizon").fetchSemanticsNodes().isEmpty()
        }
        // The heart only marks: nothing started playing.
        assertNull(PlaybackStateHub.current.currentTrack)
    }

    @Test fun aFailingServerWithNoSnapshotShowsTheErrorAndRetryLoads() {
        logIn()
        // The failure is set before launch, so the first library load fails and there is no
        // earlier result to fall back on.
        server.failing = true
        launch(); openLibrary()
        waitForText("重试")
        absent("Road Trip")

        server.failing = false
        compose.onNodeWithText("重试").performClick()
        waitForText("Road Trip")
        absent("重试")
    }
}
