package com.gardavan.avajp.screens

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TrailingIconContent(private val expandedVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading expandedVisible here recomposes the arrow whenever the menu opens or closes.
        ExposedDropdownMenuDefaults.TrailingIcon(
            expanded = expandedVisible.value
        )
    }
}
