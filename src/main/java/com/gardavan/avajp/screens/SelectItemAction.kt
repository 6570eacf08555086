/*
 * Picks one dropdown entry: shows its text, closes the menu and stores its value as the selection.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SelectItemAction(
    private val visibleText: MutableState<String>,
    private val text: String,
    private val expandedVisible: MutableState<Boolean>,
    private val visible: MutableIntState,
    private val value: Int,
) : () -> Unit {
    /**
     * These three state writes make readers of each state recompose with the new selection.
     */
    override operator fun invoke() {
        visibleText.value = text
        expandedVisible.value = false
        visible.intValue = value
    }
}
