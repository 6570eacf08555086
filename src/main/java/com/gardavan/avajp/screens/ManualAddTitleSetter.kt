/*
 * Builds a handler that stores each title edit as typed; the save action needs more than two
 * characters.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

fun titleSetter(title: MutableState<String>): (String) -> Unit {
    return { newText ->
        title.value = newText
    }
}
