/*
 * Text-change callback that writes each new string into the held email state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class EmailTextChange(
    private val email: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newText: String) {
        email.value = newText
    }
}
