/*
 * Returns null as each index's content type, though items[index] still throws when the index is
 * out of range.
 */
package com.gardavan.avajp.screens

import com.gardavan.avajp.data.PhotoData

class ItemsIndexedContentTypeLambda(private val items: List<PhotoData>) :
    (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
