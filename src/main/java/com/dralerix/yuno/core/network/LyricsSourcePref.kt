package com.dralerix.yuno.core.network

import android.content.Context
import android.content.SharedPreferences
import com.dralerix.yuno.core.model.LyricsSource

/**
 * Persists which lyrics sources Yuno is allowed to consult.  Lets the user
 * force a specific source.
 *
 * Sources covered (4):
 *   - APPLE_TTML
 *   - LRCLIB_ENHANCED
 *   - LRCLIB_LRC
 *   - NETEASE
 */
object LyricsSourcePref {
    private const val PREFS_NAME = "yuno_settings"
    private const val KEY_MODE = "lyrics_source_mode"

    enum class Mode { AUTO, APPLE_ONLY, LRCLIB_ONLY, NETEASE_ONLY }

    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var currentMode: Mode = Mode.AUTO

    fun init(context: Context) {
        // Only the first init takes effect; later calls keep the loaded mode and preferences.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Reading the persisted value here is wrapped in runCatching so that
        // a corrupted or unknown stored value silently falls back to AUTO
        // instead of crashing.
        currentMode = runCatching {
            val stored = p.getString(KEY_MODE, Mode.AUTO.name)
            Mode.valueOf(stored ?: Mode.AUTO.name)
        }.getOrDefault(Mode.AUTO)
        // prefs is assigned last, so the early return above fires only after currentMode has been
        // loaded.
        prefs = p
    }

    val mode: Mode get() = currentMode

    fun setMode(m: Mode) {
        currentMode = m
        // Before init, prefs is null: the mode changes in memory only and is not persisted.
        prefs?.edit()?.putString(KEY_MODE, m.name)?.apply()
    }

    fun allows(source: LyricsSource): Boolean = when (currentMode) {
        Mode.AUTO -> true
        Mode.APPLE_ONLY -> source == LyricsSource.APPLE_TTML
        // LRCLIB_ONLY accepts both LRCLIB variants, enhanced and plain LRC.
        Mode.LRCLIB_ONLY -> source in setOf(
            LyricsSource.LRCLIB_ENHANCED,
            LyricsSource.LRCLIB_LRC,
        )
        Mode.NETEASE_ONLY -> source == LyricsSource.NETEASE
    }
}
