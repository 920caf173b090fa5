/*
 * Drives the app through home, the library tab, a playlist and an album twice, first with a
 * working server and then with it failing, and expects the same texts both times.
 */
package com.dralerix.yuno

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dralerix.yuno.testing.AppTest
import org.junit.Test

/** The home, library, album and playlist snapshots show, and stay, when the server fails. */
class OfflineFirstTest : AppTest() {
    private fun visitEverySnapshot() {
        val scenario = launch()
        waitForText("继续播放")
        compose.onNodeWithText("资料库").performClick()
        waitForText("Road Trip")
        compose.onNodeWithText("Road Trip").performClick()
        waitForText("Lanterns")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Northern Lights").performClick()
        waitForText("Winter Radio")
        scenario.close()
    }

    @Test fun snapshotsStayWhenTheServerFails() {
        logIn()
        visitEverySnapshot()
        // From here every request fails, so the second walk can only show what the first walk left
        // behind.
        server.failing = true
        visitEverySnapshot()
    }
}
