/*
 * Maps a list index to the content type of that item.
 */
package com.gardavan.avajp.screens

class ItemContentTypeProvider(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
