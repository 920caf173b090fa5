/*
 * Provides fixed composable lambdas for the library screen's lazy list items, button contents and
 * title. Each property is initialized once with the object, so every read returns the same lambda
 * instance.
 */
package com.dralerix.yuno.feature.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dralerix.yuno.core.ui.theme.YunoAccent

// Shared composable lambdas used by the library screen.
internal object ComposableSingletonsLibraryScreen {
    /**
     * The LazyItemScope receiver lets this be passed straight in as a lazy list item's content.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LibraryLoading()
    }

    val playlistsLabelItem: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("播放列表")
    }

    val albumsLabelItem: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("专辑")
    }

    val songsLabelItem: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("歌曲")
    }

    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    val exportLogsButtonContent: @Composable RowScope.() -> Unit = {
        Text("导出日志", color = YunoAccent)
    }

    /**
     * Uses a fixed ARGB red here instead of a theme color.
     */
    val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Text("退出登录", color = Color(0xFFE57373))
    }

    val titleText: @Composable () -> Unit = {
        Text("Yuno", color = Color.White)
    }
}
