/*
 * Defines the fixed set of bottom navigation tabs, each pairing a route string with a display
 * label and a rounded Material icon.
 */
package com.dralerix.yuno.core.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.vector.ImageVector

// 底部导航 tab
enum class BottomTab(val route: String, val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each tab's ordinal, so HOME is ordinal 0 and comes first in entries.
     */
    HOME("home", "主页", Icons.Rounded.Home),
    LIBRARY("library", "资料库", Icons.Rounded.LibraryMusic),
    SEARCH("search", "搜索", Icons.Rounded.Search)
}
