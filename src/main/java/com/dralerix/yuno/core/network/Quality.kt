package com.dralerix.yuno.core.network

/**
 * User-selectable playback quality.
 *
 * Only lossless tiers are exposed.
 */
enum class Quality(val label: String, val spec: String) {
    LOSSLESS("无损", "48kHz · 24位"),
    HI_RES_LOSSLESS("高解析度无损", "192kHz · 24位");

    companion object {
        /**
         * LOSSLESS, the lower of the two tiers, is the default.
         */
        val DEFAULT: Quality = LOSSLESS
    }
}
