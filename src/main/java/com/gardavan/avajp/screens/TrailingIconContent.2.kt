package com.gardavan.avajp.screens

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The state is read inside the lambda, so the arrow follows it on recomposition.
 */
fun trailingIconContent(showEquipmentDialog: MutableState<Boolean>): @Composable (() -> Unit) {
    return { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showEquipmentDialog.value) }
}
