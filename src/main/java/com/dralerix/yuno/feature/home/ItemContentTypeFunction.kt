/*
 * Turns a per-item content type lambda into a lookup by lazy-list index over a fixed list.
 */
package com.dralerix.yuno.feature.home

private class ItemContentTypeFunction<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
