// Stands in for haze's runtime-shader helpers (PlatformRuntimeEffect, MutableRuntimeShaderRenderEffect,
// RecordedUniforms, RuntimeShaderUniformProvider) that the vendored AndroidMutableRuntimeShaderRenderEffect
// builds on; haze-android 2.0.0 ships none of them.
package dev.chrisbanes.haze

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.annotation.RequiresApi

/** Receiver through which callers set a runtime shader's float uniforms. */
internal interface RuntimeShaderUniformProvider {
    fun uniform(name: String, vararg values: Float)
}

/** Keeps every uniform set so far, by name; a later value for a name replaces the earlier one. */
internal class RecordedUniforms : RuntimeShaderUniformProvider {
    val floats = LinkedHashMap<String, FloatArray>()

    override fun uniform(name: String, vararg values: Float) {
        floats[name] = values.copyOf()
    }
}

/** A render effect whose uniforms and inputs can change, each change giving a new effect. */
internal interface MutableRuntimeShaderRenderEffect {
    fun updateUniforms(uniforms: RuntimeShaderUniformProvider.() -> Unit): RenderEffect

    fun updateInputs(
        inputs: Array<out RenderEffect>,
        uniforms: RuntimeShaderUniformProvider.() -> Unit,
    ): RenderEffect
}

/** AGSL source of a runtime effect. */
internal class PlatformRuntimeEffect(private val source: String) {
    /** Compiles the source once per call; the shader is shared by the effects built from it. */
    @RequiresApi(33)
    fun sharedShader(): PlatformRuntimeShader = PlatformRuntimeShader(RuntimeShader(source))
}

@RequiresApi(33)
internal class PlatformRuntimeShader(private val shader: RuntimeShader) {
    /**
     * Sets the recorded uniforms and wraps the shader in an effect. The platform feeds a shader only
     * the content drawn under it, so the first input is chained in front, as the first name's input.
     */
    fun createEffect(
        uniforms: RecordedUniforms,
        names: Array<String>,
        inputs: Array<out RenderEffect>,
    ): RenderEffect {
        uniforms.floats.forEach { (name, values) -> shader.setFloatUniform(name, values) }
        val effect = RenderEffect.createRuntimeShaderEffect(shader, names.first())
        return inputs.firstOrNull()?.let { RenderEffect.createChainEffect(effect, it) } ?: effect
    }
}
