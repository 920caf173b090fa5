package com.dralerix.yuno.feature.library

/**
 * Gives every filter the same null key, whatever the filter holds.
 */
object FilterNullKey : (LibraryFilter) -> Any? {
    override fun invoke(item: LibraryFilter): Nothing? = null
}
