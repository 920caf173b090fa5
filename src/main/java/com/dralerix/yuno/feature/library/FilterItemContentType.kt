/*
 * Maps an item index to its filter's content type via items.
 */
package com.dralerix.yuno.feature.library

class FilterItemContentType(
    private val contentType: (LibraryFilter) -> Any?,
    private val items: List<LibraryFilter>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
