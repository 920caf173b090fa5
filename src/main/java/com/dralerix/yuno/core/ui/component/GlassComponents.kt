package com.dralerix.yuno.core.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralerix.yuno.core.ui.theme.YunoAccent
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.glass.hazeGlass

/**
 * 玻璃卡片：内容纵向排列，四周 16dp 内边距。
 *
 * No haze state is passed, so the glass takes the node's own content as its input.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(24.dp),
    elevation: Dp = 6.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val style = rememberLiquidGlassStyle(shape)
    // The shadow comes first so it falls outside the glass; above 0dp it also clips to the shape.
    Column(
        modifier = modifier
            .shadow(elevation, shape)
            .hazeGlass(HazeInput.Content, style)
            .padding(16.dp),
        content = content,
    )
}

/**
 * 玻璃胶囊标签。选中时用高亮玻璃、白色底光与强调色粗体文字；未选中时为近白文字，保证可读。
 */
@Composable
fun GlassChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    hazeState: HazeState? = null,
) {
    val shape = CircleShape
    val style = rememberLiquidGlassStyle(shape, highlight = selected)
    val input = if (hazeState != null) HazeInput.Backdrop(hazeState) else HazeInput.Content
    // Same order as the bottom bar's tabs: clip precedes selectable and background, so the ripple
    // and the highlight are both round.
    Box(
        modifier = modifier
            .height(36.dp)
            .hazeGlass(input, style)
            .clip(shape)
            .selectable(selected = selected, role = Role.Button, onClick = onClick)
            .background(if (selected) Color.White.copy(alpha = 0.16f) else Color.Transparent)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) YunoAccent else Color.White.copy(alpha = 0.88f),
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/** 圆形玻璃图标按钮，图标占直径的一半。 */
@Composable
fun GlassIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
) {
    val style = rememberLiquidGlassStyle(CircleShape)
    // Glass is drawn before clip, as in the bottom bar's search button, so the ripple stays round.
    Box(
        modifier = modifier
            .size(size)
            .hazeGlass(HazeInput.Backdrop(hazeState), style)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = null,
            modifier = Modifier.size(size / 2),
            tint = Color.White.copy(alpha = 0.9f),
        )
    }
}
