package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

/** Writes new title text to the mutable state. */
class EditActivityTitleChange(
    private val title: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(p1: String) {
        // Each edit replaces the whole title; its length is checked at save, not here.
        title.value = p1
    }
}
