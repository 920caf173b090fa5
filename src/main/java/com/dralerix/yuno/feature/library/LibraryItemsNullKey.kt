package com.dralerix.yuno.feature.library

/**
 * Ignores its argument and returns null for every input, including null.
 */
internal object LibraryItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(agrs: Any?) = agrs.let { null }
}
