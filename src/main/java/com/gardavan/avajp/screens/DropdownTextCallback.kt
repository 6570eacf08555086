/*
 * Ignores every text change, as a no-op callback for a field that is never edited.
 */
package com.gardavan.avajp.screens

internal object DropdownTextCallback : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
