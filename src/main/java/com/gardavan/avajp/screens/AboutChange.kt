/*
 * Stores each string it is called with into the wrapped about state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class AboutChange(text: MutableState<String>) : (String) -> Unit {
    private val about = text

    override fun invoke(newText: String) {
        about.value = newText
    }
}
