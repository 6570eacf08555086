package com.gardavan.avajp.screens

// Default content type for list items: none.
object EditTrackNoContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(p1: Any?) = null
}
