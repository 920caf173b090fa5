package com.dralerix.yuno.core.network

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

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
