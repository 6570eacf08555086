package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

class CollapseDropdown (private val expanded: MutableState<Boolean>): Lambda<Unit>(0),
(() -> Unit){
    override fun invoke() {
        // Always closes the menu, whatever its state; unlike ExpandedToggle, it never flips.
        expanded.value = false
    }
}
