/*
 * Builds the app-wide AppGraph when the process starts, then starts it; reading graph before
 * onCreate throws.
 */
package com.dralerix.yuno

import android.app.Application
import com.dralerix.yuno.di.AppGraph

class YunoApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        graph.start()
    }
}
