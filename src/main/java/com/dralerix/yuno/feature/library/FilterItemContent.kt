/*
 * Renders one filter chip per lazy-list index. The chip is marked selected when its filter equals
 * the current UI state's filter, and taps are routed through a SetFilterAction built from the view
 * model and that filter.
 */
package com.dralerix.yuno.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dralerix.yuno.core.ui.component.GlassChip
import dev.chrisbanes.haze.HazeState

class FilterItemContent(
    private val items: List<LibraryFilter>,
    private val vm: LibraryViewModel,
    private val hazeState: HazeState,
    private val state: State<LibraryUiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The item count given to the lazy list must match items.size, or this lookup throws.
        val filter = items[i]
        // Reading state.value here makes the chip recompose when the UI state changes.
        // Selection compares filters with equals.
        GlassChip(
            label = filter.label,
            onClick = SetFilterAction(vm, filter),
            selected = state.value.filter == filter,
            hazeState = hazeState,
        )
    }
}
