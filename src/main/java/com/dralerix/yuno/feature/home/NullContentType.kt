package com.dralerix.yuno.feature.home

/**
 * items 默认的 contentType：对任意元素返回 null。
 */
private object NullContentType : (Any) -> Any? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(unused: Any): Any? = null
}
