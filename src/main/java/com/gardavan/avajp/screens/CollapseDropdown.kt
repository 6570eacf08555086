/*
 * Callable that closes a dropdown by setting its shared expanded flag false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

class CollapseDropdown (private val expanded: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
