/*
 * Pairs a playlist summary with its list of tracks.
 */
package com.dralerix.yuno.core.model

data class PlaylistDetail(
    val playlist: Playlist,
    val tracks: List<Track>,
)
