package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Builds the content lambda for an ExposedDropdownMenuBox. All state is owned by the caller, so
 * the selection persists after this content leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
fun exposedDropdownMenuBoxContent(
    visibleText: MutableState<String>,
    allowSave: MutableState<Boolean>,
    expandedVisible: MutableState<Boolean>,
    visibleList : Array<String>,
    visible : MutableIntState
): @Composable (ExposedDropdownMenuBoxScope.() -> Unit) {
    // State is read inside this lambda, not when the builder is called, so changes to it recompose
    // the content.
    return {
        // Read-only with edits dropped, so the text changes only through a menu pick. The field is
        // disabled while allowSave is false.
        OutlinedTextField(
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true) // Anchors the menu to this field
                .padding(horizontal = 8.dp)
                .fillMaxWidth(),
            readOnly = true,
            shape = CircleShape,
            enabled = allowSave.value,
            value = visibleText.value,
            onValueChange = { IgnoreStringChange(it) }, // No change
            label = { },
            trailingIcon = trailingIconContent(expandedVisible),
        )
        ExposedDropdownMenu(
            modifier = Modifier
                .fillMaxWidth().padding(10.dp),
            expanded = expandedVisible.value,
            onDismissRequest = remember(expandedVisible) { { expandedVisible.value = false } }
        ) {
            // Only the first letter is capitalised for display. visibleText still receives the raw
            // string.
            visibleList.forEachIndexed { index, text ->
                DropdownMenuItem(
                    text = {
                        Text(text.replaceFirstChar{it.uppercase()}, fontSize = 18.sp) // Display the option text
                    },
                    onClick = remember(visibleText, text, expandedVisible, visible, index) {
                        {
                            visibleText.value = text // Update the visible text
                            expandedVisible.value = false // Close the menu
                            // The check mark compares positions, so visible must stay a valid
                            // index into visibleList.
                            visible.intValue = index
                        }
                    },
                    leadingIcon = {
                        if (index == visible.intValue)
                            Icon(imageVector = Icons.Default.Done, contentDescription = "Selected")
                    }
                )
            }
        }
    }
}
