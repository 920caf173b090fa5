/*
 * Holds fixed composable text slots for the login screen's token entry: a white title, two plain
 * hints, and cancel and save labels tinted with the theme's secondary-text and accent colours.
 */
package com.dralerix.yuno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dralerix.yuno.core.ui.theme.YunoAccent
import com.dralerix.yuno.core.ui.theme.YunoTextSecondary

internal object LoginScreenComposables {
    val tokenTitle: @Composable () -> Unit = {
        Text(
            text = "手动粘贴媒体令牌",
            color = Color.White,
        )
    }

    val tokenHint: @Composable () -> Unit = {
        Text(text = "media-user-token")
    }

    val storefrontHint: @Composable () -> Unit = {
        Text(text = "storefront（us / cn / jp…）")
    }

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so these labels
     * can be passed straight in as button content.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = YunoTextSecondary,
        )
    }

    val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存",
            color = YunoAccent,
        )
    }
}
