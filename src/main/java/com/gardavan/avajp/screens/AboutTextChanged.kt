/*
 * Callback for a text field that writes each edited text straight into the shared about state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class AboutTextChanged(private val about: MutableState<String>) : (String) -> Unit
{
    override fun invoke(newText: String) {
        about.value = newText
    }
}
