/*
 * Looks up RenderNode.setBackdropRenderEffect once by reflection, when the object initialises, and
 * calls it through that cached Method, reporting failure as false instead of throwing.
 */
package dev.chrisbanes.haze

import android.graphics.RenderEffect
import android.graphics.RenderNode
import java.lang.reflect.Method

/**
 * Non-public API on [RenderNode] ([setBackdropRenderEffect]), looked up via reflection.
 */
@Suppress("WeAreUsingNonPublicAndroidApi")
internal object AndroidBackdropRenderEffectApi {
    private val method: Method? = try {
        RenderNode::class.java.getMethod("setBackdropRenderEffect", RenderEffect::class.java)
    } catch (ex: ReflectiveOperationException) {
        // A null method makes isAvailable false and makes every setBackdropRenderEffect call
        // return false.
        null
    }

    fun isAvailable(): Boolean = method != null

    fun setBackdropRenderEffect(node: RenderNode, effect: RenderEffect): Boolean {
        val method = method ?: return false
        return try {
            method.invoke(node, effect)
            true
        } catch (_: ReflectiveOperationException) {
            false
        }
    }
}
