/*
 * Wraps a bitmap as a Compose brush whose shader repeats the image in both directions, ignoring
 * the requested size.
 */
package com.dralerix.yuno.core.ui.component

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush

class NoiseShaderBrush(private val bitmap: Bitmap) : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        return BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }
}
