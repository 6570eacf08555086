package com.gardavan.avajp.screens

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DropdownTrailingIcon (private val expanded: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The flag is read during composition, so the icon recomposes whenever it changes.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
    }
}
