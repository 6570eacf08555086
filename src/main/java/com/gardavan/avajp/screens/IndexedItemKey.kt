/*
 * Adapts a key function that takes an index and an item into a lookup that needs only the index.
 */
package com.gardavan.avajp.screens

class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(index, item)
    }
}
