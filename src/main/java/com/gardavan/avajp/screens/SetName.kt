/*
 * Writes each new name text from the field into the shared name state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class SetName(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(newText: String) {
        name.value = newText
    }
}
