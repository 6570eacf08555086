package com.gardavan.avajp.screens

// contentType lambda: returns null for all items
internal object NullContentType : (Any) -> Any? {
    /**
     * Every item gets the same null type, so all rows share one reuse pool.
     */
    override fun invoke(p1: Any): Any? = null
}
