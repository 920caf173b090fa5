/*
 * Keeps the logout confirmation dialog's button contents, title and message as lambda instances
 * created once with the object.
 */
package com.dralerix.yuno.feature.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the logout confirmation dialog in the settings sheet.
internal object ComposableSingletonsSettingsSheet {
    /**
     * The color is read from MaterialTheme when composed, so it follows whatever theme is active.
     */
    val logoutConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text("退出登录", color = MaterialTheme.colorScheme.error)
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val logoutDialogTitle: @Composable () -> Unit = {
        Text("退出登录？")
    }

    val logoutDialogText: @Composable () -> Unit = {
        Text("会清除本机保存的媒体令牌与开发者令牌，下次需要重新登录。")
    }
}
