/*
 * Renders the form for creating or editing a piece of equipment, with every field bound to state
 * holders that the caller passes in and owns. The name, description, sport and weight inputs read
 * and write those holders directly. While the view model's setEquipmentState reports loading, the
 * text inputs are disabled and the save button is replaced by a spinner. Saving passes the same
 * holders to SettingEquipmentsSave, whose result becomes the button's click handler.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R

/**
 * Opt-in is required because ExposedDropdownMenuBox is an experimental Material 3 API. An
 * equipmentId of 0 marks a new item, and any other value marks an existing one being edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.SettingEquipmentsSheetContent(
    expandedSport: MutableState<Boolean>,
    sport: MutableIntState,
    weightG: MutableIntState,
    context: Context,
    name: MutableState<String>,
    description: MutableState<String>,
    viewModel: MainViewModel,
    equipmentId: MutableIntState,
    scrollState: ScrollState
) {
    // The scroll position lives in the caller's ScrollState, so it is kept for as long as the
    // caller holds that state.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 6.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title is chosen by equipmentId: 0 shows the add title, and any other value, such as
        // 5, shows the edit title.
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            textAlign = TextAlign.Center,
            text = if (equipmentId.intValue == 0) stringResource(R.string.button_add_equipment) else stringResource(
                R.string.title_edit_equipment
            ),
            style = MaterialTheme.typography.titleMedium,
        )
        // This field is disabled during a save request, so the name cannot change while the
        // request is in progress.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            maxLines = 1,
            shape = CircleShape,
            modifier = Modifier
                .fillMaxWidth(),
            label = { Text(text = stringResource(R.string.label_equipment_name)) },
            placeholder = { Text(text = stringResource(R.string.placeholder_name)) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            enabled = !viewModel.setEquipmentState.value.isLoading
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The description box starts at two lines tall and grows to at most four before its text
        // scrolls.
        OutlinedTextField(
            value = description.value,
            onValueChange = { description.value = it },
            maxLines = 4,
            minLines = 2,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier
                .fillMaxWidth(),
            label = { Text(text = stringResource(R.string.label_equipment_description)) },
            placeholder = { Text(text = stringResource(R.string.placeholder_description)) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            enabled = !viewModel.setEquipmentState.value.isLoading
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The callback ignores its argument and flips the current flag, so each expand request
        // toggles the menu open or closed.
        ExposedDropdownMenuBox(
            expanded = expandedSport.value,
            onExpandedChange = {
                expandedSport.value = !expandedSport.value
            }
        ) {
            // The sport picker is built from the shared context, sport, view model and expanded
            // flag. It is invoked inside the dropdown box's scope so it can use that scope's
            // members.
            with(SettingEquipmentsSportField(context, sport, viewModel, expandedSport)) { invoke() }
        }

        Spacer(modifier = Modifier.height(10.dp))
        // The field shows weightG as decimal text. Input that does not parse as an Int, such as
        // "12a" or an empty string, leaves weightG unchanged, while "120" stores 120.
        OutlinedTextField(
            value = weightG.intValue.toString(),
            onValueChange = { text ->
                text.toIntOrNull()?.let { weightG.intValue = it }
            },
            maxLines = 1,
            shape = CircleShape,
            enabled = false,
            modifier = Modifier
                .fillMaxWidth(),
            label = { Text(text = stringResource(R.string.label_equipment_weight)) },
            placeholder = { Text(text = stringResource(R.string.placeholder_weight)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            )
        )
        Spacer(modifier = Modifier.height(10.dp))
        // While loading, a centered spinner replaces the button, so save cannot be pressed again
        // until the request finishes.
        if (viewModel.setEquipmentState.value.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // SettingEquipmentsSave is called during composition and receives the state holders
            // themselves, not copies of their current values.
            Button(
                onClick = SettingEquipmentsSave(equipmentId, viewModel, name, description, sport, weightG),
                content = {
                    Text(text = stringResource(R.string.button_save))
                }
            )
        }
    }
}
