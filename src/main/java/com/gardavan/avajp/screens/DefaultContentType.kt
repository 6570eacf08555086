package com.gardavan.avajp.screens

/**
 * Default content type for items that don't define one.
 */
private object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
