/*
 * Holds composable lambdas as values of a singleton object, so each lambda is created once and the
 * same instance is reused wherever it is passed as slot content.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsFullPlayerScreen {

	/**
	 * This is a small close icon at 18dp, tinted white at 0.42 alpha. The contentDescription is
	 * the text that accessibility services announce for it.
	 */
	internal val removeFromQueueIcon: @Composable () -> Unit = {
	    Icon(
	      imageVector = Icons.Rounded.Close,
	      contentDescription = "移出队列",
	      modifier = Modifier.size(18.dp),
	      tint = Color.White.copy(0.42f),
	    )
	}

	/**
	 * Shows white label text. The text and colour match fullscreenLabelLyrics, but this lambda is
	 * a separate instance.
	 */
	internal val fullscreenLabelCover: @Composable () -> Unit = {
	    Text(
	      text               = "全屏播放",
	      color              = Color.White,
	    )
	}

	internal val fullscreenLabelLyrics: @Composable () -> Unit = {
	    Text(
	      text               = "全屏播放",
	      color              = Color.White,
	    )
	}
}
