/*
 * Closes a dropdown by setting the shared expanded flag to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class DismissDropdown(private val expanded: MutableState<Boolean>) : () -> Unit
{
    override fun invoke() {
        expanded.value = false
    }
}
