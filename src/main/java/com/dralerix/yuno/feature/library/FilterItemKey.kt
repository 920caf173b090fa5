/*
 * Turns an item index into the key of the filter there.
 */
package com.dralerix.yuno.feature.library

class FilterItemKey(
    private val key: (LibraryFilter) -> Any,
    private val items: List<LibraryFilter>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
