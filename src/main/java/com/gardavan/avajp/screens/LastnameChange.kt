/*
 * Replaces the wrapped last-name state with each string passed in, unchanged.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class LastnameChange(text: MutableState<String>) : (String) -> Unit {
    private val lastname = text

    override fun invoke(newText: String) {
        lastname.value = newText
    }
}
