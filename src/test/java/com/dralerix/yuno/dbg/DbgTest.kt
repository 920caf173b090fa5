package com.dralerix.yuno.dbg

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dralerix.yuno.YunoApp
import com.dralerix.yuno.testing.PlaybackHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DbgTest {
    @Test fun dbg() {
        val app: YunoApp = ApplicationProvider.getApplicationContext()
        val sh = shadowOf(app)
        println("DBG bound before=${sh.boundServiceConnections} started=${sh.peekNextStartedService()}")
        PlaybackHost.start(app)
        println("DBG bound after=${sh.boundServiceConnections} started=${sh.peekNextStartedService()}")
        val f = org.robolectric.shadows.ShadowInstrumentation::class.java.getDeclaredField("serviceConnectionDataForIntent").apply { isAccessible = true }
        val m = f.get(org.robolectric.shadow.api.Shadow.extract<Any>(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation())) as Map<*, *>
        m.keys.forEach { println("DBG key=${(it as android.content.Intent.FilterComparison).intent}") }
        println("DBG pending=${shadowOf(Looper.getMainLooper()).isIdle}")
        runCatching { shadowOf(Looper.getMainLooper()).idle() }.onFailure { println("DBG fail $it") }
        println("DBG connected=${app.graph.playbackController.connected.value}")
        PlaybackHost.runUntil(5000) { app.graph.playbackController.connected.value }
        println("DBG connected=${app.graph.playbackController.connected.value}")
    }
}
