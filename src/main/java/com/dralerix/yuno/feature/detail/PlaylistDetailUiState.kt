/*
 * Playlist detail screen state. It starts as loading, with neither detail nor error set.
 */
package com.dralerix.yuno.feature.detail

import com.dralerix.yuno.core.model.PlaylistDetail

data class PlaylistDetailUiState(
    val loading: Boolean = true,
    val detail: PlaylistDetail? = null,
    val error: String? = null,
)
