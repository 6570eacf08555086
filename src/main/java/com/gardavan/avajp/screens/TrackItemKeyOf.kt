/*
 * Turns a per-item key function into the index-based key lookup that a lazy list expects.
 */
package com.gardavan.avajp.screens

class TrackItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
