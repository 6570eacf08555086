/*
 * Closes a dropdown when invoked by setting the shared expanded flag to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class DismissExpanded(private val expandedVisible: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { expandedVisible.value = false }
}
