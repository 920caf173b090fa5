package com.dralerix.yuno

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dralerix.yuno.core.ui.theme.YunoTheme
import com.dralerix.yuno.nav.AppNavHost
import com.dralerix.yuno.ui.LoginScreen

/**
 * 唯一的 Activity：凭证读完之前什么都不画，未登录显示登录页，已登录显示主导航。
 *
 * The manifest lets it handle orientation and size changes itself, so the landscape player can
 * rotate it without losing the player state.
 */
class MainActivity : ComponentActivity() {

    /** True when started from the media session's activity intent: open the player sheet. */
    private var autoOpenPlayer by mutableStateOf(false)

    /**
     * Counts player-opening intents that arrive while the activity lives; the navigation host is
     * rebuilt for each, since it reads [autoOpenPlayer] only at its first composition.
     */
    private var openRequests by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        autoOpenPlayer = intent.getBooleanExtra(EXTRA_OPEN_PLAYER, false)
        val graph = (application as YunoApp).graph
        setContent {
            YunoTheme {
                val primed by graph.authPrimed.collectAsStateWithLifecycle()
                val loggedIn by graph.authStore.isLoggedIn
                    .collectAsStateWithLifecycle(graph.authStore.cached.isLoggedIn)
                when {
                    !primed -> Unit
                    // Logout clears the stored credentials, which flips this back to the login page.
                    !loggedIn -> LoginScreen(graph)
                    else -> key(openRequests) { AppNavHost(graph, autoOpenPlayer) }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        autoOpenPlayer = intent.getBooleanExtra(EXTRA_OPEN_PLAYER, false)
        if (autoOpenPlayer) openRequests++
    }

    companion object {
        /** Boolean extra that PlaybackService puts on the session's activity intent. */
        const val EXTRA_OPEN_PLAYER = "open_player"
    }
}
