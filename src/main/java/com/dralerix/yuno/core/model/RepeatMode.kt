/*
 * The repeat modes PlaybackState carries, defaulting there to OFF.
 */
package com.dralerix.yuno.core.model

enum class RepeatMode { OFF, ONE, ALL }
