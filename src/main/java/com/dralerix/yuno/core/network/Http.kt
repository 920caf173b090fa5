package com.dralerix.yuno.core.network

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Bridge a [Call] to a suspend. Cancelling the coroutine cancels the call.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            if (!cont.isCancelled) cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // A response that arrives after cancellation never reaches the caller, so it is closed
            // here to release its connection.
            if (!cont.isCancelled) cont.resume(response) else response.close()
        }
    })
    cont.invokeOnCancellation {
        // Exceptions from cancel() are swallowed so the cancellation handler never throws.
        try { cancel() } catch (_: Throwable) {}
    }
}

/**
 * The one HTTP client of the app. Every call throws on an I/O error and on a non-2xx answer, and
 * reads the body off the main thread.
 *
 * With the system property `yuno.stubServer` set to a base URL, requests to the known hosts go to
 * `<base>/<host>/<path>` instead (the local stand-in server).
 */
object Http {
    private val STUB_HOSTS = setOf(
        "api.music.apple.com", "amp-api.music.apple.com", "play.itunes.apple.com", "music.apple.com",
        "lrclib.net", "music.163.com", "www.googleapis.cn",
    )

    private val client = OkHttpClient.Builder().addInterceptor(::toStub).build()

    /** The setting is read per request, so it can be set after the first call. */
    private fun toStub(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val base = System.getProperty("yuno.stubServer")?.trimEnd('/')
        if (base.isNullOrBlank() || req.url.host !in STUB_HOSTS) return chain.proceed(req)
        val url = base + "/" + req.url.host + req.url.encodedPath + (req.url.encodedQuery?.let { "?$it" } ?: "")
        return chain.proceed(req.newBuilder().url(url.toHttpUrl()).build())
    }

    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): String =
        call(url, headers, null) { it.string() }

    suspend fun postJson(url: String, body: String, headers: Map<String, String> = emptyMap()): String =
        call(url, headers, body.toRequestBody("application/json; charset=utf-8".toMediaType())) { it.string() }

    /** The body goes out as the Content-Type named in [headers], else application/octet-stream. */
    suspend fun postBytes(url: String, body: ByteArray, headers: Map<String, String> = emptyMap()): ByteArray =
        call(url, headers, body.toRequestBody((headers["Content-Type"] ?: "application/octet-stream").toMediaType())) { it.bytes() }

    private suspend fun <T> call(url: String, headers: Map<String, String>, body: RequestBody?, read: (ResponseBody) -> T): T {
        val request = Request.Builder().url(url).headers(headers.toHeaders())
            .apply { if (body != null) post(body) }.build()
        return client.newCall(request).await().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for ${request.method} $url")
            withContext(Dispatchers.IO) { read(it.body!!) }
        }
    }
}
