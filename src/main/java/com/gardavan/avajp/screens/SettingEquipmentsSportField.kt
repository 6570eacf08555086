/*
 * Renders the sport picker of the equipment form as a read-only text field showing the current
 * sport's title, with a dropdown listing each sport from Sports.getSportListTitle. The selection
 * lives in the shared sport state and the open or closed flag in expandedSport, so the caller's
 * form and save action read the same values. The field is disabled while the view model's
 * setEquipmentState reports loading.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.gardavan.avajp.App
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.Sports

class SettingEquipmentsSportField(
    private val context: Context,
    private val sport: MutableIntState,
    private val viewModel: MainViewModel,
    private val expandedSport: MutableState<Boolean>
) {
    /**
     * Declared as a member extension of ExposedDropdownMenuBoxScope, so it can only be called
     * inside an ExposedDropdownMenuBox, where menuAnchor and ExposedDropdownMenu are available.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        // With readOnly set and an empty onValueChange, the field text changes only when a menu
        // item is picked.
        OutlinedTextField(
            value = Sports.getSportTitle(this@SettingEquipmentsSportField.context, this@SettingEquipmentsSportField.sport.intValue, action = false),
            onValueChange = {},
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryEditable, true).fillMaxWidth(),
            shape = CircleShape,
            readOnly = true,
            enabled = !viewModel.setEquipmentState.value.isLoading,
            label = {
                Text(text = App.get().getString(R.string.activity_title))
            },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedSport.value) }
        )
        ExposedDropdownMenu(
            expanded = expandedSport.value,
            onDismissRequest = { expandedSport.value = false },
        ) {
            // Titles are fetched with action = false, as for the field's own value, so the chosen
            // item's title matches the field text.
            for (item in Sports.getSportListTitle(context, action = false)) {
                DropdownMenuItem(
                    text = { Text(item.title) },
                    onClick = { expandedSport.value = false; sport.intValue = item.sportId },
                    leadingIcon = {
                        if (item.sportId == sport.intValue) {
                            Icon(Icons.Default.Done, contentDescription = "Selected")
                        }
                    },
                )
            }
        }
    }
}
