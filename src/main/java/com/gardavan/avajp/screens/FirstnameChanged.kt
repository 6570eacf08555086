/*
 * Callback for a text field that writes each edited text into the shared firstname state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class FirstnameChanged(private val firstname: MutableState<String>) : (String) -> Unit
{
    override fun invoke(newText: String) {
        firstname.value = newText
    }
}
