/*
 * Builds a Compose brush backed by an AGSL runtime shader that turns two circles into transparent
 * holes in otherwise opaque output. Each call to createShader compiles a fresh RuntimeShader and
 * sets its three uniforms from the constructor values.
 */
package com.dralerix.yuno.feature.player

import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush

/**
 * Both centres and the radius are read in the same pixel space that the shader receives as p.
 */
private class ButtonHolesMask(
    private val holeA: Offset,
    private val holeB: Offset,
    private val radius: Float,
) : ShaderBrush() {
    // Alpha mask: transparent inside either circular hole, opaque outside, with a soft edge.
    override fun createShader(size: Size): Shader =
        RuntimeShader(
            """
            uniform float2 uA;
            uniform float2 uB;
            uniform float uR;
            half4 main(float2 p) {
                float d = min(distance(p, uA), distance(p, uB)) - uR;
                float a = smoothstep(-1.0, 1.0, d);
                return half4(a, a, a, a);
            }
            """,
        ).apply {
            setFloatUniform("uA", holeA.x, holeA.y)
            setFloatUniform("uB", holeB.x, holeB.y)
            // The edge fades over two pixels. At distance radius-1 the alpha is 0, at exactly the
            // radius it is 0.5, and at radius+1 it is 1.
            setFloatUniform("uR", radius)
        }
}
