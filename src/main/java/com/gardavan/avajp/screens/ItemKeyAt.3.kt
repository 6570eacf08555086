package com.gardavan.avajp.screens

/**
 * Adapts an item-based key function to an index. An index outside items throws.
 */
class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) :(index:Int)->Any? {
    override fun invoke(index: Int) = key(items[index])
}
