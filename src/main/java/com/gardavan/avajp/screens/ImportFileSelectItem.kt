/*
 * Handler for choosing one dropdown entry: it copies the entry's text into the shared label state,
 * closes the menu, and stores the entry's value as the selected index.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ImportFileSelectItem(visibleText: MutableState<String>, text: String, expandedVisible: MutableState<Boolean>, visible: MutableIntState, value: Int): Function0<Unit> {

    private val visibleText: MutableState<String> = visibleText

    private val text: String = text

    private val expandedVisible: MutableState<Boolean> = expandedVisible

    private val visible: MutableIntState = visible

    private val value: Int = value

    override fun invoke() {
        visibleText.value = text
        expandedVisible.value = false
        visible.intValue = value
    }
}
