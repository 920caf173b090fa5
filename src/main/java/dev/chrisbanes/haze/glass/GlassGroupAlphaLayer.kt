package dev.chrisbanes.haze.glass

/**
 * Returns `true` when [alpha] is strictly between 0 and 1, meaning the glass content needs
 * group alpha applied. At the boundaries no group alpha is needed:
 * - `alpha <= 0` — the node is invisible.
 * - `alpha >= 1` — the node is fully opaque.
 */
internal fun requiresGlassGroupAlpha(alpha: Float): Boolean = alpha > 0f && alpha < 1f
