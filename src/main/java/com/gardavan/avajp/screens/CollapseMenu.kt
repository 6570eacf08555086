/*
 * Closes a menu when invoked by writing false to its shared expanded state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class CollapseMenu(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        expanded.value = false
    }
}
