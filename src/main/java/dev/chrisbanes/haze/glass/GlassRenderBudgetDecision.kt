package dev.chrisbanes.haze.glass

/** Outcome of a render budget check: a runtime plan or a fallback. */
internal sealed interface GlassRenderBudgetDecision {
  data class Runtime(
    val scaleFactor: Float,
    val plan: GlassRetainedLayerPlan,
  ) : GlassRenderBudgetDecision

  /**
   * Carries no scale factor or plan, only the reason for falling back.
   */
  data class Fallback(val reason: GlassRenderBudgetFallbackReason) :
    GlassRenderBudgetDecision
}
