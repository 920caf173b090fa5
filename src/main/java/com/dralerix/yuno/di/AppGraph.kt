/*
 * AppGraph builds every long-lived service in constructor order, so each property can use only
 * those declared above it. The auth store and token provider feed the three Apple APIs, the APIs
 * feed the repositories, and the stream resolver feeds the playback controller. A ViewModel
 * factory hands these shared instances to each screen. start() connects playback, initializes
 * preference holders and primes stored credentials in the background, flipping authPrimed when
 * done. onLoggedIn and logout change the same AuthStore that the Apple APIs were given.
 */
package com.dralerix.yuno.di

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dralerix.yuno.core.network.AudioQuality
import com.dralerix.yuno.core.network.LyricsSourcePref
import com.dralerix.yuno.core.network.YunoLog
import com.dralerix.yuno.core.network.api.AppleLyricsApi
import com.dralerix.yuno.core.network.api.AppleMusicApi
import com.dralerix.yuno.core.network.api.ApplePlaybackApi
import com.dralerix.yuno.core.network.api.LrcLibApi
import com.dralerix.yuno.core.network.auth.AppleCredentials
import com.dralerix.yuno.core.network.auth.AuthStore
import com.dralerix.yuno.core.network.auth.CookieHarvester
import com.dralerix.yuno.core.network.auth.DevTokenProvider
import com.dralerix.yuno.core.playback.AppleWidevine
import com.dralerix.yuno.core.playback.PlaybackController
import com.dralerix.yuno.core.ui.component.LyricFont
import com.dralerix.yuno.data.playback.AppleStreamResolver
import com.dralerix.yuno.data.repository.CatalogRepository
import com.dralerix.yuno.data.repository.FavoriteStore
import com.dralerix.yuno.data.repository.LibraryRepository
import com.dralerix.yuno.data.repository.LocalCache
import com.dralerix.yuno.data.repository.LyricsRepository
import com.dralerix.yuno.feature.detail.AlbumDetailViewModel
import com.dralerix.yuno.feature.detail.PlaylistDetailViewModel
import com.dralerix.yuno.feature.home.HomeViewModel
import com.dralerix.yuno.feature.library.LibraryViewModel
import com.dralerix.yuno.feature.player.PlayerViewModel
import com.dralerix.yuno.feature.search.SearchViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Manual dependency container — no DI framework. Owns all process-lifetime singletons. */
class AppGraph(private val app: Application) {

    // ── auth + transport ────────────────────────────────────────────────────
    val authStore = AuthStore(app)
    /**
     * All three Apple APIs and AppleWidevine share this one provider instance, so the token
     * warm-ups in start() and onLoggedIn go through the same object they use.
     */
    val devTokenProvider = DevTokenProvider(authStore)
    val appleMusicApi = AppleMusicApi(authStore, devTokenProvider)
    val appleLyricsApi = AppleLyricsApi(authStore, devTokenProvider)
    val applePlaybackApi = ApplePlaybackApi(authStore, devTokenProvider)
    /**
     * Built with no auth dependencies, unlike the Apple APIs.
     */
    val lrcLibApi = LrcLibApi()

    // ── repositories + stores ───────────────────────────────────────────────
    val catalogRepository = CatalogRepository(appleMusicApi)
    val favoriteStore = FavoriteStore(app)
    /**
     * Gets the same FavoriteStore instance that PlayerViewModel receives.
     */
    val libraryRepository = LibraryRepository(appleMusicApi, favoriteStore, authStore)
    val localCache = LocalCache(app.cacheDir)
    /**
     * Lyrics get a "lyrics" subdirectory of the cache dir, while LocalCache is given the cache dir
     * root itself.
     */
    val lyricsRepository = LyricsRepository(
        appleLyricsApi,
        lrcLibApi,
        File(app.cacheDir, "lyrics"),
    )
    val streamResolver = AppleStreamResolver(applePlaybackApi, appleMusicApi)
    /**
     * This single controller is passed to all six ViewModels in the factory below.
     */
    val playbackController = PlaybackController(app, streamResolver)

    /** True once priming of the stored credentials has finished (successfully or not). */
    private val _authPrimed = MutableStateFlow(false)
    /**
     * Stays false until prime() in start() returns or throws; a throw is swallowed by runCatching,
     * so true does not mean credentials were restored.
     */
    val authPrimed: StateFlow<Boolean> = _authPrimed.asStateFlow()

    /** Process-lifetime scope — survives individual ViewModels (e.g. for logout). */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * ViewModel factory wiring every VM's dependencies.
     *
     * The detail screens read their ids ("albumId" / "playlistId") from the SavedStateHandle,
     * falling back to an empty string.
     */
    val viewModelFactory: ViewModelProvider.Factory =
        viewModelFactory {
            // Each initializer is registered under the ViewModel class it returns, and the factory
            // picks the one matching the requested class.
            initializer { HomeViewModel(catalogRepository, localCache, playbackController) }
            initializer { SearchViewModel(catalogRepository, playbackController) }
            initializer { LibraryViewModel(libraryRepository, localCache, playbackController) }
            initializer { PlayerViewModel(playbackController, lyricsRepository, favoriteStore) }
            initializer {
                // Reads the navigation arguments of the requesting owner; a missing "albumId"
                // becomes "" instead of failing.
                val handle = createSavedStateHandle()
                AlbumDetailViewModel(
                    albumId = handle["albumId"] ?: "",
                    catalog = catalogRepository,
                    library = libraryRepository,
                    cache = localCache,
                    controller = playbackController,
                )
            }
            initializer {
                val handle = createSavedStateHandle()
                // Unlike the album screen, this one gets no catalog repository; a missing
                // "playlistId" also becomes "".
                PlaylistDetailViewModel(
                    playlistId = handle["playlistId"] ?: "",
                    library = libraryRepository,
                    cache = localCache,
                    controller = playbackController,
                )
            }
        }

    /**
     * Non-blocking startup: connect playback immediately, restore creds in the background.
     */
    fun start() {
        // File diagnostic log under the app's external files dir (internal files dir as fallback).
        YunoLog.init(File(app.getExternalFilesDir(null) ?: app.filesDir, "logs/yuno.log"))
        // The version lookup is wrapped in runCatching, so a failed package lookup logs
        // version=null instead of aborting startup.
        YunoLog.d("App", "Yuno start, version=${runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull()}")
        // Playback connects before credentials are primed, so it does not wait on auth.
        playbackController.connect()
        AudioQuality.init(app)
        LyricsSourcePref.init(app)
        LyricFont.init(app)
        AppleWidevine.configure(authStore, devTokenProvider)
        // Runs on appScope (IO dispatcher, SupervisorJob), so start() returns at once and a
        // failure here does not cancel other appScope work such as logoutNow.
        appScope.launch {
            runCatching { authStore.prime() }
            // Set after prime and before the token warm-up, so observers are not held up by the
            // token fetch.
            _authPrimed.value = true
            // Warm the dev token in the background.
            runCatching { devTokenProvider.developerToken() }
        }
    }

    /** Persist fresh credentials captured by the login WebView. */
    suspend fun onLoggedIn(credentials: AppleCredentials) {
        // Not wrapped in runCatching: if save throws, the exception reaches the caller and the
        // token prefetch is skipped.
        authStore.save(credentials)
        // Logs only the token length, not the token.
        YunoLog.d("Auth", "credentials saved (storefront=${credentials.storefront}, tokenLen=${credentials.mediaUserToken.length})")
        // Pre-fetch the developer token now that credentials exist.
        runCatching { devTokenProvider.developerToken() }
    }

    /** Pause playback and clear all auth state + cookies. */
    suspend fun logout() {
        // Each step is wrapped separately, so one failure does not stop the rest; playback pauses
        // before cookies and credentials are cleared.
        runCatching { playbackController.pause() }
        runCatching { CookieHarvester.clearAllCookies() }
        runCatching { authStore.clear() }
        YunoLog.d("App", "logged out (cookies + datastore cleared)")
    }

    /** Convenience for non-suspend callers. */
    fun logoutNow() {
        // Launched on appScope so logout outlives the calling ViewModel; because logout() already
        // swallows each step's failure, onFailure only sees errors outside those steps.
        appScope.launch { runCatching { logout() }.onFailure { YunoLog.d("App", "logout failed: ${it.message}") } }
    }
}
