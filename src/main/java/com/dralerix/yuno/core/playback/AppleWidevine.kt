/*
 * Builds a Media3 Widevine session manager whose callback posts device provisioning and license
 * requests over HTTP. configure must run first; until both collaborators are set,
 * drmSessionManager returns DRM_UNSUPPORTED. Each callback captures the auth store and token
 * provider current at build time, so a later configure call only affects managers built after it.
 * Key requests read the adamId and init data URI from WidevineContext when the request runs, send
 * a JSON body, and decode the base64 license found in the reply.
 */
package com.dralerix.yuno.core.playback

import android.content.Context
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import com.dralerix.yuno.core.network.Http
import com.dralerix.yuno.core.network.YunoLog
import com.dralerix.yuno.core.network.auth.AuthStore
import com.dralerix.yuno.core.network.auth.DevTokenProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * Apple Music Widevine licensing.
 *   provision: POST googleapis cert-provisioning, body JSON {"signedRequest": rawReqBytes}
 *   license  : POST apple acquireWebPlaybackLicense, JSON {challenge(b64), uri, adamId,
 *              key-system, isLibrary, user-initiated}; response {"license":"<b64>"}
 *
 * Static/global AuthStore+DevTokenProvider wiring — the callback reads the live
 * initData/adamId from WidevineContext.
 */
@OptIn(UnstableApi::class)
object AppleWidevine {
    /**
     * Used only when the provisioning request carries a blank default URL.
     */
    private const val FALLBACK_PROVISION_URL =
        "https://www.googleapis.cn/certificateprovisioning/v1/devicecertificates/create?key=API_KEY_PLACEHOLDER"
    private const val LICENSE_URL = "https://play.itunes.apple.com/WebObjects/MZPlay.woa/wa/acquireWebPlaybackLicense"

    /**
     * Volatile, so values written by configure on one thread are visible to drmSessionManager
     * called on another.
     */
    @Volatile private var auth: AuthStore? = null
    @Volatile private var tokens: DevTokenProvider? = null

    fun configure(authStore: AuthStore, tokenProvider: DevTokenProvider) {
        auth = authStore
        tokens = tokenProvider
    }

    /** A Widevine DrmSessionManager wired to Apple's endpoints (DRM_UNSUPPORTED until configured). */
    fun drmSessionManager(context: Context): DrmSessionManager {
        // Copying both fields into locals means the callback keeps the pair read here, even if
        // configure runs again later.
        val a = auth ?: return DrmSessionManager.DRM_UNSUPPORTED
        val t = tokens ?: return DrmSessionManager.DRM_UNSUPPORTED
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(true)
            .build(AppleDrmCallback(a, t))
    }

    /**
     * Captures the first "license" string value up to the next quote, so {"license":"QUJD"} yields
     * QUJD; base64 text contains no quotes.
     */
    private val LICENSE_RE = Regex("\"license\"\\s*:\\s*\"([^\"]+)\"")

    private class AppleDrmCallback(
        private val auth: AuthStore,
        private val tokens: DevTokenProvider,
    ) : MediaDrmCallback {

        override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): MediaDrmCallback.Response {
            val url = request.defaultUrl.takeIf { it.isNotBlank() } ?: FALLBACK_PROVISION_URL
            // Wrap the raw request bytes in JSON {"signedRequest": ...}.
            val body = "{\"signedRequest\":\"".toByteArray() + request.data + "\"}".toByteArray()
            YunoLog.d("DRM", "provision body ${body.size}B (json signedRequest) -> $url")
            // runBlocking holds the calling thread until the POST finishes; the response bytes go
            // to the DRM framework unchanged.
            return runBlocking {
                Http.postBytes(url, body, mapOf("Content-Type" to "application/json"))
            }.also { YunoLog.d("DRM", "provision response ${it.size}B") }
                .let { MediaDrmCallback.Response(it) }
        }

        override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): MediaDrmCallback.Response {
            // Both values are read per request rather than at build time, so one manager can serve
            // whichever track is current.
            val adamId = WidevineContext.adamId()
            val initData = WidevineContext.initDataUri()
            YunoLog.d("DRM", "license request: adamId=$adamId challenge=${request.data.size}B uri=${initData.take(64)}")
            // An empty URI throws IllegalStateException before any network call is made.
            check(initData.isNotBlank()) { "no initData captured from manifest" }

            val bodyJson = buildString {
                append("{\"challenge\":\"").append(Base64.encodeToString(request.data, Base64.NO_WRAP)).append("\",")
                append("\"key-system\":\"com.widevine.alpha\",")
                append("\"uri\":\"").append(initData).append("\",")
                // The adamId key is left out entirely when it is blank; every appended pair ends
                // with a comma because user-initiated always closes the object.
                if (adamId.isNotBlank()) append("\"adamId\":\"").append(adamId).append("\",")
                append("\"isLibrary\":false,")
                append("\"user-initiated\":true}")
            }

            val resp = runBlocking {
                val headers = mutableMapOf(
                    "Origin" to "https://music.apple.com",
                    "Accept" to "application/json",
                    "X-Apple-Renewal" to "true",
                )
                // The user token header is added only when non-blank, and Authorization only when
                // developerToken returns non-null.
                auth.cached.mediaUserToken.takeIf { it.isNotBlank() }?.let {
                    headers["x-apple-music-user-token"] = it
                }
                tokens.developerToken()?.let { headers["Authorization"] = "Bearer $it" }
                Http.postJson(LICENSE_URL, bodyJson, headers)
            }
            YunoLog.d("DRM", "license response head: ${resp.take(160)}")
            // Pull the base64 license out of the JSON response.
            val licenseB64 = LICENSE_RE.find(resp)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
                ?: error("no license field in response: ${resp.take(120)}")
            // DEFAULT decoding also accepts base64 that contains line breaks.
            return MediaDrmCallback.Response(Base64.decode(licenseB64, Base64.DEFAULT))
        }
    }
}
