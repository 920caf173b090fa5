/*
 * Maps an index to a key by applying key to items[index].
 */
package com.dralerix.yuno.feature.library

internal class FavoritesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
