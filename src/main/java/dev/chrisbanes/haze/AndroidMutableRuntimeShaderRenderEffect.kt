/*
 * Wraps a shared runtime shader so that each update records uniform values into one
 * RecordedUniforms instance and builds a new RenderEffect from them, the shader names and the
 * current inputs.
 */
package dev.chrisbanes.haze

import android.graphics.RenderEffect

private class AndroidMutableRuntimeShaderRenderEffect(
    effect: PlatformRuntimeEffect,
    private val shaderNames: Array<String>,
    inputs: Array<RenderEffect>,
) : MutableRuntimeShaderRenderEffect {
    private val uniforms = RecordedUniforms()
    private var inputs: Array<out RenderEffect> = inputs.copyOf()
    private val shader = effect.sharedShader()

    override fun updateUniforms(uniforms: RuntimeShaderUniformProvider.() -> Unit): RenderEffect {
        uniforms.invoke(this.uniforms)
        return shader.createEffect(this.uniforms, shaderNames, inputs)
    }

    override fun updateInputs(
        inputs: Array<out RenderEffect>,
        uniforms: RuntimeShaderUniformProvider.() -> Unit,
    ): RenderEffect {
        // Copying keeps later writes to the caller's array from changing the inputs used by
        // subsequent updateUniforms calls.
        this.inputs = inputs.copyOf()
        return updateUniforms(uniforms)
    }
}
