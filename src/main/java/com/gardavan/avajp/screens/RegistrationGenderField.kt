/*
 * Draws a read-only gender field inside an exposed dropdown box, along with the menu that picks
 * its value. The field shows the entry of genders at the index held in gender, and its trailing
 * icon follows expanded. Picking a menu item closes the menu and stores that item's index, while
 * dismissing only closes it. The caller owns both states, and the function must run with the
 * dropdown box scope as receiver so that menuAnchor and ExposedDropdownMenu resolve.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.RegistrationGenderField(
    genders: Array<String>,
    gender: MutableIntState,
    expanded: MutableState<Boolean>
) {
    // This throws if gender holds an index outside genders, for example 3 when there are three
    // entries.
    val currentGender = genders[gender.intValue]
    OutlinedTextField(
        value = currentGender,
        readOnly = true,
        enabled = false,
        onValueChange = {},
        label = { Text(text = "Gender") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
        modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryEditable, true)
            .fillMaxWidth(),
        shape = CircleShape
    )
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false }
    ) {
        genders.forEachIndexed { i, g ->
            DropdownMenuItem(
                text = { Text(text = g, fontSize = 18.sp) },
                onClick = {
                    expanded.value = false
                    gender.intValue = i
                }
            )
        }
    }
}
