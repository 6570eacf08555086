/*
 * Writes each new description text from the field into the shared description state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class SetDescription(private val description: MutableState<String>) : (String) -> Unit {
    override fun invoke(newText: String) {
        description.value = newText
    }
}
