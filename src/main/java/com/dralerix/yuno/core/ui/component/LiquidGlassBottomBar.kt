/*
 * Draws a floating bottom navigation bar with two glass surfaces: a frosted pill holding the Home
 * and Library tabs on the left, and a round Search button on the right. Both surfaces use the same
 * HazeState as their backdrop. The bar keeps no selection state of its own. It compares
 * currentRoute with each tab's route to pick the highlight and reports taps through onNavigate, so
 * the caller handles navigation.
 */
package com.dralerix.yuno.core.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralerix.yuno.core.ui.theme.YunoAccent

import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.glass.hazeGlass

@Composable
fun LiquidGlassBottomBar(
    currentRoute: String?,
    onNavigate: (BottomTab) -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    // Each glass surface gets its own remembered style. Both use CircleShape, so the 68dp-tall
    // pill is drawn as a stadium and the 68dp-square search box as a circle.
    val pillStyle = rememberLiquidGlassStyle(
        shape = CircleShape,
    )
    val searchStyle = rememberLiquidGlassStyle(
        shape = CircleShape,
    )

    // The modifier order matters: a 14dp side inset, then the navigation-bar inset, then 10dp
    // more. This leaves the bar floating 10dp above the system navigation bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill is 68dp tall and its tab items are 56dp, so vertical centering leaves a 6dp gap
        // above and below. Its width wraps its content.
        Row(
            modifier = Modifier
                .height(68.dp)
                .hazeGlass(HazeInput.Backdrop(hazeState), pillStyle),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 3dp spacer plus each item's 3dp outer padding makes a 6dp gap from the pill
            // edge to the highlight, matching the vertical gap.
            Spacer(modifier = Modifier.width(3.dp))
            BottomTabItem(
                tab = BottomTab.HOME,
                selected = currentRoute == BottomTab.HOME.route,
                onClick = { onNavigate(BottomTab.HOME) },
            )
            BottomTabItem(
                tab = BottomTab.LIBRARY,
                selected = currentRoute == BottomTab.LIBRARY.route,
                onClick = { onNavigate(BottomTab.LIBRARY) },
            )
            Spacer(modifier = Modifier.width(3.dp))
        }

        // This spacer takes all the leftover width, which pushes the search button flush to the
        // right edge.
        Spacer(modifier = Modifier.weight(1f))

        // Search sits in its own round glass button, apart from the tab pill
        val searchSelected = currentRoute == BottomTab.SEARCH.route
        // The clip comes before clickable, so the press ripple stays inside the circle.
        Box(
            modifier = Modifier
                .size(68.dp)
                .hazeGlass(HazeInput.Backdrop(hazeState), searchStyle)
                .clip(CircleShape)
                .clickable { onNavigate(BottomTab.SEARCH) },
            contentAlignment = Alignment.Center,
        ) {
            // When Search is selected, only the icon tint changes; it gets no background fill and
            // no label.
            Icon(
                imageVector = BottomTab.SEARCH.icon,
                contentDescription = BottomTab.SEARCH.label,
                modifier = Modifier.size(26.dp),
                tint = if (searchSelected) YunoAccent else Color.White.copy(alpha = 0.9f),
            )
        }
    }
}

@Composable
private fun BottomTabItem(
    tab: BottomTab,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = CircleShape
    // One color drives both the icon and the label, so they always change together.
    val contentColor = if (selected) YunoAccent else Color.White.copy(alpha = 0.88f)
    // The outer 3dp padding lies outside the clip and the click area. The clip comes before
    // clickable and background, so the ripple and the selected fill are both rounded. The inner
    // 22dp padding widens that rounded highlight around the icon and label.
    Column(
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .height(56.dp)
            .clip(shape)
            .clickable(onClick = onClick)
            .background(if (selected) Color.White.copy(alpha = 0.16f) else Color.Transparent)
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = tab.icon,
            contentDescription = tab.label,
            modifier = Modifier.size(24.dp),
            tint = contentColor,
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = tab.label,
            color = contentColor,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}
