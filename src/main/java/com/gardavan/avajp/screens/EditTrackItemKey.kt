/*
 * Turns a key function for items into one looked up by list index.
 */
package com.gardavan.avajp.screens

class EditTrackItemKey(
    private val key: (p1: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
