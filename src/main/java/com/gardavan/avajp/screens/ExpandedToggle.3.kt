package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

class ExpandedToggle (private val expanded: MutableState<Boolean>): Lambda<Unit>(1),
(Boolean) -> Unit  {
    /**
     * Ignores the value passed in and flips the current state instead.
     */
    override fun invoke(isExpanded: Boolean) { expanded.value = !expanded.value }
}
