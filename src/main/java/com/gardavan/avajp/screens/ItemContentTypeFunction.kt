package com.gardavan.avajp.screens

/**
 * Wraps a per-item [contentType] function so that it can be invoked with an item index.
 */
class ItemContentTypeFunction(
    private val contentType: (Any?)-> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The index must be within items, or List.get throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
