/*
 * Discards every text change, leaving the bound value as it was.
 */
package com.gardavan.avajp.screens

internal object EmptyTextChangeHandler : (String) -> Unit {
    override operator fun invoke(it: String) { }
}
