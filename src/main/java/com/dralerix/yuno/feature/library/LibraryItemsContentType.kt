package com.dralerix.yuno.feature.library

internal class LibraryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item at this index and returns its content type, which may be null.
     */
    override fun invoke(agrs: Int) = contentType.invoke(items[agrs])
}
