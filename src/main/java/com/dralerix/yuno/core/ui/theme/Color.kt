/*
 * Declares fully opaque palette colours, each with alpha byte FF, several of which Theme.kt reuses
 * in its colour schemes.
 */
package com.dralerix.yuno.core.ui.theme

import androidx.compose.ui.graphics.Color

val YunoInk = Color(0xFF08080D)
val YunoInkSoft = Color(0xFF12121A)
val YunoTextPrimary = Color(0xFFF6F6F8)
val YunoTextSecondary = Color(0xFFB7B7C0)
val YunoTextTertiary = Color(0xFF7A7A85)
val YunoAccent = Color(0xFFFA586A)
val YunoAccentSoft = Color(0xFFFF7E90)
val YunoGlassWhite = Color(0xFFFFFFFF)
