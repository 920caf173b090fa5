/*
 * Describes one playable track with its metadata and stream address.
 */
package com.dralerix.yuno.core.model

/**
 * Duration is in milliseconds, and streamUrl may be left out when a track is built.
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUrl: String,
    val durationMs: Long,
    val streamUrl: String = ""
)
