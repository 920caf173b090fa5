/*
 * Album detail screen state, which starts out loading with no detail, no error and not added to
 * the library.
 */
package com.dralerix.yuno.feature.detail

import com.dralerix.yuno.core.model.AlbumDetail

data class AlbumDetailUiState(
    val loading: Boolean = true,
    val detail: AlbumDetail? = null,
    val error: String? = null,
    val addedToLibrary: Boolean = false,
)
