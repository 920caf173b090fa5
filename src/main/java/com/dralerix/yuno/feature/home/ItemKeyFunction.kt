/*
 * Turns a per-item key lambda into a lookup by lazy-list index over items.
 */
package com.dralerix.yuno.feature.home

private class ItemKeyFunction<T>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
