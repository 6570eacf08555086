package com.gardavan.avajp.screens

// Content type of the photo row items: none for any item
object TrackItemNoContentType : (Any?) -> Nothing? {
    /**
     * Typed Nothing? so it can only return null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
