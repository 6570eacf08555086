/*
 * Replaces the title state with each new text value passed in.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

class TitleChangeAction(
    private val title: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        title.value = it
    }
}
