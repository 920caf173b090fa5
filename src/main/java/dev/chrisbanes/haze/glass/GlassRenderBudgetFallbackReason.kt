package dev.chrisbanes.haze.glass

/** Why a render budget check fell back instead of using the runtime path. */
enum class GlassRenderBudgetFallbackReason {
  /**
   * The input geometry could not be used.
   */
  InvalidGeometry,
  /**
   * The request went past the budget's limits.
   */
  ExceedsLimits,
}
