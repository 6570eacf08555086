/*
 * Copies each string it is called with into the wrapped password state as is.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class PasswordChange(text: MutableState<String>) : (String) -> Unit {
    private val password = text

    override fun invoke(newText: String) {
        password.value = newText
    }
}
