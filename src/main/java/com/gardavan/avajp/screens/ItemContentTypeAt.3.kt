package com.gardavan.avajp.screens

/**
 * Adapts an item-based content-type function to an index. An index outside items throws.
 */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) :(index:Int)->Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
