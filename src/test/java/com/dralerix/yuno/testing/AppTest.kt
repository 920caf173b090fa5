package com.dralerix.yuno.testing

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dralerix.yuno.MainActivity
import com.dralerix.yuno.YunoApp
import com.dralerix.yuno.core.network.auth.AppleCredentials
import com.dralerix.yuno.data.repository.favoriteDataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.rules.ExternalResource
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the tests that run the app as Android starts it: the manifest's YunoApp (created by Robolectric)
 * and the launcher Activity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** The app connects to its playback service at start; the host answers that bind before anything runs. */
    @get:Rule(order = 0) val playbackHost = object : ExternalResource() {
        override fun before() = PlaybackHost.start(app)
        override fun after() = PlaybackHost.stop(app)
    }

    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    val server get() = StubServerPlugin.server
    val app: YunoApp get() = ApplicationProvider.getApplicationContext()
    val graph get() = app.graph

    /** Stores credentials as a finished login does. */
    fun logIn(token: String = "user-token", storefront: String = "us") =
        runBlocking {
            // After the app's own start-up read of the stored login, which would otherwise overwrite it.
            graph.authPrimed.first { it }
            graph.onLoggedIn(AppleCredentials(mediaUserToken = token, storefront = storefront))
        }

    /** Starts the launcher Activity as the launcher (or the media session's intent) does. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent)

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        runCatching {
            compose.waitUntil(timeoutMs) {
                compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
            }
        }.onFailure { throw AssertionError("'$text' not shown; screen:\n" + compose.onRoot().printToString(), it) }

    /** The stores are process-wide DataStores, so each test leaves them empty for the next. */
    @After fun clearStores() = runBlocking {
        server.reset()
        graph.authStore.clear()
        app.favoriteDataStore.edit { it.clear() }
        Unit
    }
}
