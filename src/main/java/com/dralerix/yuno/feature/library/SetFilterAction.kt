/*
 * Holds one filter; invoking it, or calling perform, applies it through the view model's
 * setFilter.
 */
package com.dralerix.yuno.feature.library

class SetFilterAction(
    val vm: LibraryViewModel,
    val filter: LibraryFilter,
) : () -> Unit {
    fun perform() {
        vm.setFilter(filter)
    }

    override fun invoke() = perform()
}
