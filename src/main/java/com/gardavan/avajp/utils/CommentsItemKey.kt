/*
 * Turns an item-based key function into an index-based one over items; the index must be in range.
 */
package com.gardavan.avajp.utils

class CommentsItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
