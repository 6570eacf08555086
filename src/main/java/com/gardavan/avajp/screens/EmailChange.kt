/*
 * Stores each string it is called with into the wrapped email state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class EmailChange(text: MutableState<String>) : (String) -> Unit {
    private val email = text

    override fun invoke(newText: String) {
        email.value = newText
    }
}
