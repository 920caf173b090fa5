/*
 * Holds the process-wide lyric font choice. It loads the choice once from private
 * SharedPreferences in init, writes changes back in setPreset, and maps the current preset to a
 * Compose FontFamily. Before init runs, preset is SYSTEM and setPreset changes only the in-memory
 * value.
 */
package com.dralerix.yuno.core.ui.component

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.dralerix.yuno.core.ui.R

object LyricFont {

    enum class Preset { SYSTEM, SF_PRO, PING_FANG }

    private const val PREFS_NAME = "yuno_settings"
    private const val KEY_PRESET = "lyric_font_preset"

    /**
     * Volatile makes a preset written on one thread visible to readers on other threads; it does
     * not make init atomic.
     */
    @Volatile
    var preset: Preset = Preset.SYSTEM
        private set

    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Once prefs is set, later init calls do nothing, so a second call never reloads the
        // stored value.
        if (prefs == null) {
            val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // An unrecognised stored name makes valueOf throw, and runCatching turns that into
            // SYSTEM.
            preset = runCatching { Preset.valueOf(p.getString(KEY_PRESET, "SYSTEM") ?: "SYSTEM") }
                .getOrDefault(Preset.SYSTEM)
            prefs = p
        }
    }

    fun setPreset(p: Preset) {
        preset = p
        // apply writes asynchronously, and while prefs is null the choice is not stored at all.
        prefs?.edit()?.putString(KEY_PRESET, p.name)?.apply()
    }

    private val SfProFamily = FontFamily(Font(R.font.sf_pro))
    private val PingFangFamily = FontFamily(Font(R.font.ping_fang_sc))

    fun currentFamily(): FontFamily = when (preset) {
        Preset.SYSTEM -> FontFamily.Default
        Preset.SF_PRO -> SfProFamily
        Preset.PING_FANG -> PingFangFamily
    }

    /**
     * preset is a plain field, not Compose state, so calling setPreset does not by itself
     * recompose readers of this function.
     */
    @Composable
    @ReadOnlyComposable
    fun family(): FontFamily = currentFamily()
}
