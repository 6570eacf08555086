/*
 * Writes each edited text into the shared description state, so it can serve as a text field's
 * onValueChange callback.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

@Suppress("AssignedValueIsNeverRead")
internal class DescriptionChangeHandler(
    private val description: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(newText: String) {
        description.value = newText
    }
}
