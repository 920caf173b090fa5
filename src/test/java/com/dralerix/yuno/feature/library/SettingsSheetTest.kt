/*
 * Settings-sheet UI tests, with the sheet opened through the library tab's 设置 button. One test
 * picks options, simulates a new process and then checks both the selected controls and what the
 * stream, lyrics and font readers return. The others check that log export hands a file-provider
 * URI to a chooser, and that logout clears the stored credentials and the web cookie. The settings
 * objects are process-wide, so restartApp drops their loaded state and the @After hook puts the
 * defaults back for the next test.
 */
package com.dralerix.yuno.feature.library

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.font.FontFamily
import com.dralerix.yuno.core.model.LyricsSource
import com.dralerix.yuno.core.network.AudioQuality
import com.dralerix.yuno.core.network.LyricsSourcePref
import com.dralerix.yuno.core.network.Quality
import com.dralerix.yuno.core.network.YunoLog
import com.dralerix.yuno.core.network.auth.AppleCredentials
import com.dralerix.yuno.core.ui.component.LyricFont
import com.dralerix.yuno.testing.AppTest
import com.dralerix.yuno.ui.LOGIN_URL
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsSheetTest : AppTest() {

    /** A new process: the settings objects forget what they loaded, and the app starts again. */
    private fun restartApp() {
        // Setting each object's private prefs field to null by reflection makes it load from
        // storage again, as it would in a fresh process.
        listOf(AudioQuality, LyricsSourcePref, LyricFont).forEach { o ->
            o.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(o, null)
        }
        // Running Application.onCreate again repeats the app's startup wiring on that same
        // storage.
        app.onCreate()
    }

    /**
     * The sheet counts as open once 音质 shows; the scenario is returned so that callers can close
     * it or reach the Activity.
     */
    private fun openSettings() = launch().also {
        waitForText("资料库")
        compose.onNodeWithText("资料库").performClick()
        compose.onNodeWithContentDescription("设置").performClick()
        waitForText("音质")
    }

    /** The settings objects outlive a test; the next one starts from the defaults. */
    @After fun defaults() {
        AudioQuality.setQuality(Quality.DEFAULT)
        AudioQuality.setDolbyAtmos(false)
        LyricsSourcePref.setMode(LyricsSourcePref.Mode.AUTO)
        LyricFont.setPreset(LyricFont.Preset.SYSTEM)
    }

    @Test fun eachSettingPersistsAcrossARestartAndSteersItsReader() {
        // Restarting first makes the objects start from what is stored, not from what an earlier
        // test left in memory.
        restartApp()
        logIn()
        // use closes this Activity after the choices are made, so the second openSettings starts
        // from a fresh screen.
        openSettings().use {
            for (choice in listOf("高解析度无损", "杜比全景声", "仅 LRCLIB", "苹方")) {
                compose.onNodeWithText(choice).performScrollTo().performClick()
            }
        }
        restartApp()
        openSettings()
        for (choice in listOf("高解析度无损", "仅 LRCLIB", "苹方")) {
            compose.onNodeWithText(choice).performScrollTo().assertIsSelected()
        }
        compose.onNodeWithText("杜比全景声").performScrollTo().assertIsOn()
        assertEquals(Quality.HI_RES_LOSSLESS, AudioQuality.quality)

        // Atmos ranks the Dolby flavour first among the leased assets.
        val stream = runBlocking { graph.applePlaybackApi.fetchStreamUrl("200001") }
        assertTrue(stream, stream!!.endsWith("/58_ec3-atmos.m3u8"))
        // LRCLIB only: Apple's lyrics are never asked for.
        val track = runBlocking { graph.catalogRepository.search("lanterns") }.tracks.first()
        // Recording the count lets only the requests made by this lyrics lookup be inspected.
        val asked = server.received.size
        val lyrics = runBlocking { graph.lyricsRepository.getLyrics(track) }
        assertEquals(LyricsSource.LRCLIB_LRC, lyrics?.source)
        assertTrue(server.received.drop(asked).none { "amp-api" in it })
        assertNotEquals(FontFamily.Default, LyricFont.currentFamily())
    }

    @Test fun exportSharesTheLogThroughTheFileProvider() {
        logIn()
        val scenario = openSettings()
        compose.onNodeWithText("导出日志").performScrollTo().performClick()
        lateinit var chooser: Intent
        // Robolectric's shadow gives back the intent that the export click started.
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent in EXTRA_INTENT, and the log URI sits in that inner
        // intent's EXTRA_STREAM.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.dralerix.yuno.fileprovider", uri.authority)
        // The provider resolves the URI to the log file, which now holds the snapshot.
        val log = File(app.getExternalFilesDir(null) ?: app.filesDir, "logs/yuno.log")
        assertTrue("===== snapshot =====" in log.readText())
        val written = log.length()
        // With a null projection FileProvider answers with the display name and size columns, in
        // that order; the size can only have grown since export, because logging continues.
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("yuno.log", it.getString(0))
            assertTrue(it.getLong(1) >= written)
        }

        // After YunoLog.init(null), export shows the not-ready toast instead of starting a
        // chooser.
        YunoLog.init(null)
        compose.onNodeWithText("导出日志").performClick()
        assertEquals("日志还没准备好", ShadowToast.getTextOfLatestToast())
    }

    @Test fun logoutReturnsToTheLoginScreenWithNothingStored() {
        logIn()
        // The cookie is set so that logout can be shown to remove it too.
        CookieManager.getInstance().setCookie(LOGIN_URL, "media-user-token=web-token")
        openSettings()
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        // The confirming 退出登录 is the one with a 取消 sibling, which sets it apart from the settings
        // row clicked just before.
        compose.onNode(hasText("退出登录") and hasAnySibling(hasText("取消"))).performClick()
        waitForText("粘贴媒体令牌")
        // Equal to a default AppleCredentials means no token of any kind is left in the store.
        assertEquals(AppleCredentials(), runBlocking { graph.authStore.credentials.first() })
        assertNull(CookieManager.getInstance().getCookie(LOGIN_URL))
    }
}
