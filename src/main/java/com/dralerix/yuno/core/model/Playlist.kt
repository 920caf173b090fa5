/*
 * Playlist summary; curator, artwork URL and track count default to empty or zero.
 */
package com.dralerix.yuno.core.model

data class Playlist(
    val id: String,
    val name: String,
    val curator: String = "",
    val artworkUrl: String = "",
    val trackCount: Int = 0,
)
