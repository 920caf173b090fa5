package com.dralerix.yuno.core.playback

/**
 * What the Widevine licence callback needs from the loaded media: the adamId of the track and the
 * URI of its Widevine EXT-X-KEY. [PlaybackService] records them when a playlist loads; the
 * callback reads them on the DRM thread, so the pair is swapped as one value.
 */
object WidevineContext {
    private class Captured(val adamId: String, val initDataUri: String)

    @Volatile private var captured = Captured("", "")

    fun record(adamId: String, initDataUri: String) {
        captured = Captured(adamId, initDataUri)
    }

    fun adamId(): String = captured.adamId
    fun initDataUri(): String = captured.initDataUri
}
