package com.gardavan.avajp.screens

/** Lazy-row item key provider: delegates to the key lambda with the index and its item. */
class EditActivityPhotoKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The index must be below items.size, or the list lookup throws.
        return key.invoke(index, items[index])
    }
}
