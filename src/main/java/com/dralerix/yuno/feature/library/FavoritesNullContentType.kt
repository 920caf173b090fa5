/*
 * A single shared function giving null content type to every item.
 */
package com.dralerix.yuno.feature.library

internal object FavoritesNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
