/*
 * Keeps the audio quality and Dolby Atmos choices in memory and mirrors them to SharedPreferences.
 * init loads saved values once, the setters persist changes only after init, and streamFlavor
 * turns the current state into a stream variant name.
 */
package com.dralerix.yuno.core.network

import android.content.Context
import android.content.SharedPreferences

/**
 * 全局音质设置：内存态 + SharedPreferences 持久化。
 */
object AudioQuality {
    private const val PREFS_NAME = "yuno_settings"
    private const val KEY_QUALITY = "quality"
    /** 旧版布尔标记，仅在未保存有效 [KEY_QUALITY] 时作为回退读取。 */
    private const val KEY_STANDARD_LEGACY = "prefer_standard"
    private const val KEY_DOLBY_ATMOS = "dolby_atmos"

    @Volatile
    private var prefs: SharedPreferences? = null

    @Volatile
    private var currentQuality: Quality = Quality.DEFAULT

    val quality: Quality
        get() = currentQuality

    /**
     * 是否优先使用杜比全景声变体，供 [streamFlavor] 判定。
     */
    @Volatile
    var dolbyAtmosEnabled: Boolean = false
        private set

    fun init(context: Context) {
        // Later calls return early, so values already set in memory are not reloaded from disk.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing or unrecognized stored name falls back to the legacy flag.
        currentQuality = p.getString(KEY_QUALITY, null)?.let { runCatching { Quality.valueOf(it) }.getOrNull() }
            ?: legacyQuality(p)
        dolbyAtmosEnabled = p.getBoolean(KEY_DOLBY_ATMOS, false)
        // Set last, so the setters do not persist until loading has finished.
        prefs = p
    }

    /** 旧版 [KEY_STANDARD_LEGACY]=true → [Quality.LOSSLESS]；其余 → [Quality.HI_RES_LOSSLESS]。 */
    private fun legacyQuality(p: SharedPreferences): Quality =
        if (p.getBoolean(KEY_STANDARD_LEGACY, false)) Quality.LOSSLESS else Quality.HI_RES_LOSSLESS

    /** 切换音质并落盘。 */
    fun setQuality(value: Quality) {
        // Before init, prefs is null and the change stays in memory only.
        currentQuality = value
        prefs?.edit()?.putString(KEY_QUALITY, value.name)?.apply()
        YunoLog.d("Audio", "quality -> ${value.label} (${value.spec})")
    }

    fun setDolbyAtmos(enabled: Boolean) {
        dolbyAtmosEnabled = enabled
        prefs?.edit()?.putBoolean(KEY_DOLBY_ATMOS, enabled)?.apply()
        YunoLog.d("Audio", "dolby atmos -> $enabled")
    }

    /** 当前设置对应的流变体名称。 */
    fun streamFlavor(): String = when {
        // Atmos takes priority over quality, so HI_RES_LOSSLESS with Atmos on still yields
        // "dolby-atmos".
        dolbyAtmosEnabled -> "dolby-atmos"
        quality == Quality.HI_RES_LOSSLESS -> "alac-192khz"
        else -> "alac-48khz"
    }
}
