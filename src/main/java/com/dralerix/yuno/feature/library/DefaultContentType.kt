/*
 * A content-type function that ignores its item and always returns null.
 */
package com.dralerix.yuno.feature.library

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
