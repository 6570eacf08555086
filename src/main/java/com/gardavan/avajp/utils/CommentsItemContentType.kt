/*
 * Turns an item-based content type function into an index-based one; the index must lie within
 * items.
 */
package com.gardavan.avajp.utils

class CommentsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
