// Stands in for haze-utils' dev.chrisbanes.haze.Bitmask (haze-utils is not served). haze-android 2.0.0
// keeps its effect node's dirty fields in one and calls constructor-impl, constructor-impl$default,
// plus-HWHKK88, contains-impl and any-impl, so the JVM names and descriptors here must stay as they are.
package dev.chrisbanes.haze

/** A set of flag bits packed into one Int. */
@JvmInline
value class Bitmask(val value: Int = 0) {

    /** Adds the bits of [flag]. */
    operator fun plus(flag: Int): Bitmask = Bitmask(value or flag)

    /** True when every bit of [flag] is set. */
    operator fun contains(flag: Int): Boolean = (value and flag) == flag

    /** True when at least one bit of [flags] is set. */
    fun any(flags: Int): Boolean = (value and flags) != 0
}
