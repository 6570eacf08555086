/*
 * Supplies a content type of null for every index. Reading the item first still throws for an
 * out-of-range index.
 */
package com.gardavan.avajp.screens

class IndexedItemType(
    private val items: List<Any?>
    ): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
