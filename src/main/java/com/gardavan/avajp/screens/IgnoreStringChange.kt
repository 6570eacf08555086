/*
 * Discards any string it receives, serving as a no-op text-change callback.
 */
package com.gardavan.avajp.screens

object IgnoreStringChange : (String) -> Unit {
    override fun invoke(string: String) = Unit
}
