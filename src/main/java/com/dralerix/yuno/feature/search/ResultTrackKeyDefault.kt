package com.dralerix.yuno.feature.search

/**
 * Always returns null for any item, so no explicit key is supplied.
 */
object ResultTrackKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
