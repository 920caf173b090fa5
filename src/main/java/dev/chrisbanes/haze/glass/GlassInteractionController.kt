/*
 * Works out which interaction state owns each glass response property's target, and picks the
 * animation spec for moving between targets. resolve folds the focused, hovered and pressed slots
 * in that order, so a later active state overrides an earlier one. selectTransitionSpec compares
 * the old and new owners, signals and slot revisions.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs

/**
 * Pressed beats hovered, which beats focused. For example, if hovered and pressed are both active
 * and both declare scaleX, the owner is Pressed.
 */
private inline fun resolve(
  signals: GlassInteractionSignals,
  slots: GlassInteractionSlots,
  defaultValue: Float,
  extract: GlassInteractionResponse.() -> GlassResponseValue?,
): OwnedGlassResponseValue {
  // Starts with no owner and the neutral default, which is returned when no active slot declares
  // the property.
  var target = OwnedGlassResponseValue(null, null, null, defaultValue)
  target = target.applyTarget(extract, defaultValue, GlassInteractionState.Focused, signals.focused, slots.focused)
  target = target.applyTarget(extract, defaultValue, GlassInteractionState.Hovered, signals.hovered, slots.hovered)
  return target.applyTarget(extract, defaultValue, GlassInteractionState.Pressed, signals.pressed, slots.pressed)
}

private inline fun OwnedGlassResponseValue.applyTarget(
  extract: GlassInteractionResponse.() -> GlassResponseValue?,
  defaultValue: Float,
  state: GlassInteractionState,
  active: Boolean,
  slot: GlassInteractionSlot?,
): OwnedGlassResponseValue {
  // An inactive state, a missing slot or a response without this property keeps the earlier owner.
  val declaration = if (active) slot?.response?.extract() else null
  return if (declaration == null) this
    else OwnedGlassResponseValue(state, slot, declaration, defaultValue)
}

/**
 * Defaults are neutral: 0 for lighting intensity and white point delta, 1 for the refraction
 * multiplier and scales.
 */
public fun resolveGlassInteractionTargets(
  slots: GlassInteractionSlots,
  signals: GlassInteractionSignals,
): GlassInteractionTargets =
  GlassInteractionTargets(
    resolve(signals, slots, 0f) { lightingIntensity },
    resolve(signals, slots, 1f) { refractionMultiplier },
    resolve(signals, slots, 0f) { whitePointDelta },
    resolve(signals, slots, 1f) { scaleX },
    resolve(signals, slots, 1f) { scaleY },
  )

public fun selectTransitionSpec(
  previous: OwnedGlassResponseValue,
  next: OwnedGlassResponseValue,
  previousSlots: GlassInteractionSlots,
  nextSlots: GlassInteractionSlots,
  previousSignals: GlassInteractionSignals,
  nextSignals: GlassInteractionSignals,
): FiniteAnimationSpec<Float>? {
  // Null means no animation is chosen when the previous target equals the next.
  if (previous == next) return null
  val nextState = next.state
  val becameActive = nextState != null &&
    !previousSignals.isActive(nextState) &&
    nextSignals.isActive(nextState)
  val owner = next.owner
  // The owning slot revision is new in the next slots and was not present before.
  val ownerNewlyInstalled = owner != null &&
    previousSlots.transitionSpecSlot(next.state)?.revision != owner.revision &&
    nextSlots.transitionSpecSlot(next.state)?.revision == owner.revision
  return when {
    // Entering a state or installing a new slot revision uses the incoming toSpec. Otherwise the
    // departing declaration's fromSpec applies, for example when a press is released while hover
    // stays.
    becameActive || ownerNewlyInstalled -> next.declaration?.toSpec
    previous.declaration != null -> previous.declaration.fromSpec
    else -> next.declaration?.toSpec
  }
}

private fun GlassInteractionSlots.transitionSpecSlot(
  state: GlassInteractionState?,
): GlassInteractionSlot? =
  when (state) {
    GlassInteractionState.Focused -> focused
    GlassInteractionState.Hovered -> hovered
    GlassInteractionState.Pressed -> pressed
    null -> null
  }

// Returns null when either coordinate is infinite or NaN.
private fun Offset.validOrNull(): Offset? =
  takeIf { abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE }
