/*
 * Gives every index the same null content type. It first reads items[index], so an index out of
 * range throws.
 */
package com.dralerix.yuno.feature.detail

class PlaylistDetailItemTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/** 正常行 contentType：单一均质列表（全是 Track），返回 null 即可 */
