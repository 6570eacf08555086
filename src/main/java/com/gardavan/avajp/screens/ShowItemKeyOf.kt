/*
 * Maps each list index to the key of its Uri; an out-of-range index throws.
 */
package com.gardavan.avajp.screens

import android.net.Uri

class ShowItemKeyOf(private val key: (Any) -> Any, private val items: List<@JvmSuppressWildcards Uri>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
