package com.dralerix.yuno.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * HomeScreen 中不捕获外部变量的 composable lambda 的单例：
 * item { HomeLoading() } 与 GlassSurface 的空内容。
 */
internal object ComposableSingletonsHomeScreen {
    /**
     * One instance for every composition; it fits because the lambda captures nothing.
     */
    @JvmField
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        HomeLoading()
    }

    /**
     * Empty content lambda: the surface renders with nothing inside it.
     */
    @JvmField
    internal val emptySurfaceContent: @Composable ColumnScope.() -> Unit = {
    }

}
