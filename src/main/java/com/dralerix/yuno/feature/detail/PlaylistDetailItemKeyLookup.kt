/*
 * Gives a list key for an index by passing the index and its item to key.
 */
package com.dralerix.yuno.feature.detail

class PlaylistDetailItemKeyLookup(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
