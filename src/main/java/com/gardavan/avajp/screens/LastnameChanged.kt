/*
 * Callback for a text field that writes each edited text into the shared lastname state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class LastnameChanged(private val lastname: MutableState<String>) : (String) -> Unit
{
    override fun invoke(newText: String) {
        lastname.value = newText
    }
}
