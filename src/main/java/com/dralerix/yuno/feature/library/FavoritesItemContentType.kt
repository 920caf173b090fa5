/*
 * Looks up items[index] and passes that item to the wrapped content-type function.
 */
package com.dralerix.yuno.feature.library

internal class FavoritesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
