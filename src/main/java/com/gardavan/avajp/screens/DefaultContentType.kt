package com.gardavan.avajp.screens

private object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
