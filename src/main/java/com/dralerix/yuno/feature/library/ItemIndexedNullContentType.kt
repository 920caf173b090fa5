/*
 * Gives null as the content type for any index within items; other indices throw.
 */
package com.dralerix.yuno.feature.library

class ItemIndexedNullContentType(val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
