/*
 * Replaces the wrapped first-name state with each string passed in, with no trimming or checks.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class FirstnameChange(text: MutableState<String>) : (String) -> Unit {
    private val firstname = text

    override fun invoke(newText: String) {
        firstname.value = newText
    }
}
