package com.gardavan.avajp.screens

// Default item key: no key for any item
object TrackItemDefaultKey : (Any?) -> Nothing? {
    /**
     * Typed Nothing? so it can only return null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
