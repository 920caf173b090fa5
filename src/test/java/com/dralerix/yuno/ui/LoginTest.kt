/*
 * Drives the login screen through both sign-in paths, a pasted token in a dialog and a cookie
 * found when the embedded web page finishes, and checks what the auth store keeps after each.
 * Every check reads the stored credentials back as a token and storefront pair through stored().
 * The web path never loads a real page: the test sets cookies itself and then calls the WebView
 * client's onPageFinished by hand.
 */
package com.dralerix.yuno.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import com.dralerix.yuno.core.network.auth.AuthStore
import com.dralerix.yuno.testing.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Robolectric loops on a text field in a dialog wider than 320dp (robolectric/robolectric#8460). */
@Config(qualifiers = "w320dp-h891dp")
class LoginTest : AppTest() {

    /**
     * Reads one emission of the credentials flow and keeps only the token and the storefront, so
     * one assertEquals covers both.
     */
    private fun stored() = runBlocking { graph.authStore.credentials.first() }
        .let { it.mediaUserToken to it.storefront }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private fun findWebView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    @Test fun pastingATokenLogsInAndABlankOneDoesNot() {
        launch()
        waitForText("粘贴媒体令牌")
        compose.onNodeWithText("粘贴媒体令牌").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        // Types into the second field while the token field is still empty, so the first save has
        // a storefront but no token.
        fields[1].performTextInput(" JP ")
        compose.onNodeWithText("保存").performClick()
        compose.waitForIdle()
        // Blank token: nothing stored, the dialog stays.
        compose.onNodeWithText("手动粘贴媒体令牌").assertExists()
        // The storefront " JP " was not stored either: the pair still holds the empty token and
        // "us".
        assertEquals("" to "us", stored())

        fields[0].performTextInput("  pasted-token ")
        compose.onNodeWithText("保存").performClick()
        waitForText("继续播放")
        // Both inputs are trimmed, and the storefront is also lowercased, so "  pasted-token " and
        // " JP " are stored as "pasted-token" and "jp".
        assertEquals("pasted-token" to "jp", stored())

        // A store that read before the login (as the library's region write may) patches one field only.
        runBlocking { AuthStore(app).patch(storefront = "gb") }
        // The patch replaces only the storefront, and the token written through the app's own
        // store survives.
        assertEquals("pasted-token" to "gb", stored())
    }

    @Test fun aMediaUserTokenCookieLogsInThroughTheWebPage() {
        val scenario = launch()
        waitForText("粘贴媒体令牌")
        lateinit var web: WebView
        scenario.onActivity { web = findWebView(it.window.decorView)!! }
        assertEquals(LOGIN_URL, shadowOf(web).lastLoadedUrl)
        // Runs the client's onPageFinished on the activity thread, which is where the app checks
        // the page's cookies.
        val pageFinished = { scenario.onActivity { web.webViewClient.onPageFinished(web, LOGIN_URL) } }

        // A page without the sign-in cookie leaves the user signed out.
        CookieManager.getInstance().setCookie(LOGIN_URL, "itua=JP")
        pageFinished()
        compose.waitForIdle()
        assertFalse(graph.authStore.cached.isLoggedIn)

        CookieManager.getInstance().setCookie(LOGIN_URL, "media-user-token=web-token")
        pageFinished()
        waitForText("继续播放")
        // The test expects the storefront "jp", which is the value that the earlier itua=JP cookie
        // carries. That cookie is still set.
        assertEquals("web-token" to "jp", stored())
    }
}
