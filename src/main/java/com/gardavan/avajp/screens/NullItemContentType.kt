/*
 * Content-type function that returns null for every item it receives.
 */
package com.gardavan.avajp.screens

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(_item: Any?): Nothing? = null
}
