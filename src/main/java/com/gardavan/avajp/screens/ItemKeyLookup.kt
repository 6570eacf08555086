/*
 * Maps an index to key(items[index]), and an index outside the list throws.
 */
package com.gardavan.avajp.screens

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
