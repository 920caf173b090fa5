package com.dralerix.yuno.feature.library

/**
 * Gives every filter the same null content type, whatever the filter holds.
 */
object FilterNullContentType : (LibraryFilter) -> Any? {
    override fun invoke(item: LibraryFilter): Nothing? = null
}
