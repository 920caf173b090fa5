package com.dralerix.yuno.testing

import com.dralerix.yuno.stubs.StubServer
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Starts the stand-in server once, before Robolectric creates the app of the first test, and points the
 * app's hosts at it (the `yuno.stubServer` setting that Http reads).
 */
class StubServerPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        System.setProperty("yuno.stubServer", server.baseUrl)
    }

    companion object {
        val server: StubServer by lazy { StubServer().start() }
    }
}
