package com.dralerix.yuno.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import com.dralerix.yuno.testing.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    private fun stored() = runBlocking { graph.authStore.credentials.first() }
        .let { it.mediaUserToken to it.storefront }

    private fun findWebView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    @Test fun aMediaUserTokenCookieLogsInThroughTheWebPage() {
        val scenario = launch()
        waitForText("粘贴媒体令牌")
        lateinit var web: WebView
        scenario.onActivity { web = findWebView(it.window.decorView)!! }
        assertEquals(LOGIN_URL, shadowOf(web).lastLoadedUrl)
        val pageFinished = { scenario.onActivity { web.webViewClient.onPageFinished(web, LOGIN_URL) } }

        // A page without the sign-in cookie leaves the user signed out.
        CookieManager.getInstance().setCookie(LOGIN_URL, "itua=JP")
        pageFinished()
        compose.waitForIdle()
        assertFalse(graph.authStore.cached.isLoggedIn)

        CookieManager.getInstance().setCookie(LOGIN_URL, "media-user-token=web-token")
        pageFinished()
        waitForText("继续播放")
        assertEquals("web-token" to "jp", stored())
    }
}
