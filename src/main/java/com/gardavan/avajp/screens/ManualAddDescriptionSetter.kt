/*
 * Builds a handler that stores each edit of the description exactly as typed.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

fun descriptionSetter(description: MutableState<String>): (String) -> Unit {
    return { newText ->
        description.value = newText
    }
}
