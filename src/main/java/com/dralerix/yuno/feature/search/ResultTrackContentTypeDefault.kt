package com.dralerix.yuno.feature.search

/**
 * Always returns null for any item, so every track row shares one content type.
 */
object ResultTrackContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
