package com.gardavan.avajp.screens

/** Returns null for every item. */
object ShowItemNoKey : (Any?) -> Nothing? {
    /**
     * Ignores the item; the Nothing? return type permits only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
