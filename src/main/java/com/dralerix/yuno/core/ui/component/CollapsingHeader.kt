/*
 * Draws a one-line bold title whose font size, line height and vertical padding shrink as a
 * caller-supplied collapse fraction moves from 0 (expanded) to 1 (collapsed). The same clamped
 * fraction is then handed to an optional subtitle slot, so the subtitle can animate in step with
 * the title.
 */
package com.dralerix.yuno.core.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp

@Composable
fun CollapsingHeader(
    title: String,
    collapseFractionProvider: () -> Float,
    modifier: Modifier = Modifier,
    subtitle: (@Composable (fraction: Float) -> Unit)? = null
) {
    // The provider is read during composition, and clamping keeps lerp from extrapolating past its
    // end values; at 0.5 the title is lerp(30, 21) = 25.5sp on a 31sp line height.
    val fraction = collapseFractionProvider().coerceIn(0f, 1f)
    Column(
        modifier = modifier
            .padding(
                start = 0.dp,
                top = lerp(8.dp, 4.dp, fraction),
                end = 0.dp,
                bottom = lerp(4.dp, 2.dp, fraction),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = lerp(30.sp, 21.sp, fraction),
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.2.sp,
            lineHeight = lerp(36.sp, 26.sp, fraction),
            maxLines = 1
        )
        // The subtitle gets the clamped fraction rather than the raw provider value.
        subtitle?.invoke(fraction)
    }
}
