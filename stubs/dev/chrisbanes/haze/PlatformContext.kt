// Stands in for haze-utils' PlatformContext.kt (haze-utils is not served): haze-android 2.0.0 calls
// PlatformContextKt.requirePlatformContext(CompositionLocalConsumerModifierNode): Context on its
// hazeEffect path.
package dev.chrisbanes.haze

import android.content.Context
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalContext

typealias PlatformContext = Context

/** The Android context of the composition that holds this node; the node must be attached. */
fun CompositionLocalConsumerModifierNode.requirePlatformContext(): PlatformContext =
    currentValueOf(LocalContext)
