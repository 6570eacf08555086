/*
 * Text-change callback that writes each new string into the shared description state, so its
 * readers recompose.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

class DescriptionChangeListener (private val description: MutableState<String>): (String) -> Unit {
    override fun invoke(newDescription: String) { description.value = newDescription }
}
