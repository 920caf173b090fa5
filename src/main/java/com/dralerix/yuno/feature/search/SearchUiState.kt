/*
 * Immutable search screen snapshot whose defaults give a blank query, no running search, the SONGS
 * tab and no error.
 */
package com.dralerix.yuno.feature.search

import com.dralerix.yuno.core.model.SearchResults

data class SearchUiState(
    val query: String = "",
    val searching: Boolean = false,
    val results: SearchResults = SearchResults(),
    val tab: SearchTab = SearchTab.SONGS,
    val error: String? = null,
)
