/*
 * Maps a list index to the content type computed for the item there.
 */
package com.dralerix.yuno.feature.library

class ItemContentTypeLookup(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
