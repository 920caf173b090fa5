/*
 * Runs the builder block on a fresh scope, then builds its response.
 */
package dev.chrisbanes.haze.glass

public fun buildGlassInteractionResponse(
  block: GlassInteractionScope.() -> Unit,
): GlassInteractionResponse =
  GlassInteractionScopeImpl()
    .apply(block)
    .build()
