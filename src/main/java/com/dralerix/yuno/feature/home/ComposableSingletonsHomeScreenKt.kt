package com.dralerix.yuno.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * HomeScreen 中不捕获外部变量的 composable lambda 的单例：
 * item { HomeLoading() } 与 GlassSurface 的空内容。
 */
internal object ComposableSingletonsHomeScreenKt {
    /**
     * Key must stay unique and unchanged across builds; tracked = false fits because the lambda
     * captures nothing.
     */
    @JvmField
    internal val `lambda-407670259` = composableLambdaInstance(
        key = -407670259,
        tracked = false,
    ) @Composable { scope: LazyItemScope ->
        HomeLoading()
    }

    /**
     * Empty content lambda: the surface renders with nothing inside it.
     */
    @JvmField
    internal val `lambda-1598988241` = composableLambdaInstance(
        key = 1598988241,
        tracked = false,
    ) @Composable { scope: ColumnScope ->
    }

}
