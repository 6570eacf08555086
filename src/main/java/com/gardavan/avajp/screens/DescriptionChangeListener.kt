package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

class DescriptionChangeListener (private val description: MutableState<String>): Lambda<Unit>(1),
    (String) -> Unit {
    /**
     * Stores the new text exactly as given, with no trimming or checks.
     */
    override fun invoke(newDescription: String) { description.value = newDescription }
}
