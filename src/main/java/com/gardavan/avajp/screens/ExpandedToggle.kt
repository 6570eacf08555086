/*
 * Flips the shared expanded flag and ignores the Boolean argument.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

class ExpandedToggle(private val expanded: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(newValue: Boolean) {
        expanded.value = expanded.value.not()
    }
}
