/*
 * Flips the shared expanded flag and ignores the passed value, so true becomes false and false
 * becomes true.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class ExpandedToggled(private val expanded: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(expandedChange: Boolean) {
        expanded.value = !expanded.value
    }
}
