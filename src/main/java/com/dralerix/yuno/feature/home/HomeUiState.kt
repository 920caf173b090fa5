/*
 * Holds home screen state, which starts as loading with no sections and no error.
 */
package com.dralerix.yuno.feature.home

import com.dralerix.yuno.core.model.HomeSection

data class HomeUiState(
    val loading: Boolean = true,
    val sections: List<HomeSection> = emptyList(),
    val error: String? = null,
)
