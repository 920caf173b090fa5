package com.dralerix.yuno.feature.search

/**
 * Returns null for every item, so every artist row shares one content type.
 */
object ResultArtistContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
