package com.gardavan.avajp.screens

// Default per-item lambda for lazy lists: yields null for any item
object DefaultItemKey:(Any?)->Any? {
    /**
     * A null key leaves the list to key items by position.
     */
    override fun invoke(item: Any?) = null
}
