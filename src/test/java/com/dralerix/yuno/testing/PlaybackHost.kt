package com.dralerix.yuno.testing

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.dralerix.yuno.YunoApp
import com.dralerix.yuno.core.playback.PlaybackService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import androidx.test.platform.app.InstrumentationRegistry

/**
 * The system's part of playback under Robolectric: creates [PlaybackService] and answers the bind that
 * the app's MediaController makes (Robolectric starts no service itself). The app binds at start and
 * Robolectric answers when the main looper first runs, so [start] must come before anything idles it.
 */
object PlaybackHost {
    private var service: ServiceController<PlaybackService>? = null

    /** The running service (its session holds the session activity). */
    val playbackService: PlaybackService get() = service!!.get()

    fun start(app: YunoApp) {
        val sc = Robolectric.buildService(PlaybackService::class.java)
        service = sc
        // Not create(): it runs the main looper, which would answer the app's bind before the host can.
        sc.get().onCreate()
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        val name = ComponentName(app, PlaybackService::class.java)
        val binder = sc.get().onBind(bind)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder)
        // The app bound at its start, before any test code ran, and Robolectric answers that pending bind
        // with its default connection data: fill that in with this service.
        val pending = ShadowInstrumentation::class.java.getDeclaredField("defaultServiceConnectionData")
            .apply { isAccessible = true }.get(Shadow.extract(InstrumentationRegistry.getInstrumentation()))
        for ((field, value) in listOf("componentNameForBindService" to name, "binderForBindService" to binder)) {
            pending.javaClass.getField(field).apply { isAccessible = true }.set(pending, value)
        }
    }

    fun stop(app: YunoApp) {
        app.graph.playbackController.release()
        service?.destroy()
        service = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper, and with it the clock the player reads, until [done] or the timeout. */
    fun runUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        val main = shadowOf(Looper.getMainLooper())
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            main.idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }
}
