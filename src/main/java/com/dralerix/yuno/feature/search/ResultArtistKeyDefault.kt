package com.dralerix.yuno.feature.search

/**
 * Returns null for every item, leaving keys to the lazy list default.
 */
object ResultArtistKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
