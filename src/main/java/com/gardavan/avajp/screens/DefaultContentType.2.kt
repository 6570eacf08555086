package com.gardavan.avajp.screens

/**
 * Default content type for items that don't define one.
 */
object DefaultContentType : Function1<Any?, Nothing?> {

    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
