/*
 * Draws a read-only sport picker inside an exposed dropdown box. The anchor field shows the title
 * for the selected sport id, and the menu is open while the shared expanded flag is true. The
 * caller owns all state as MutableState objects, and this class hands those same objects on to the
 * menu content.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.utils.Sports

@OptIn(ExperimentalMaterial3Api::class)
internal class SportDropdownContent(
    private val context: Context,
    private val sport: MutableIntState,
    private val expanded: MutableState<Boolean>,
    private val mainViewModel: MainViewModel,
    private val equipmentId: MutableIntState,
    private val equipmentName: MutableState<String>,
    private val label: @Composable () -> Unit,
) {
    /**
     * Declared as an extension on ExposedDropdownMenuBoxScope so menuAnchor and
     * ExposedDropdownMenu resolve, so it must be called inside an ExposedDropdownMenuBox content
     * lambda.
     */
    @Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        // Reading intValue here makes the field's title follow sport changes on recomposition.
        val sportText = Sports.getSportTitle(context, sport.intValue)
        // menuAnchor links this field to the menu so the menu is placed under it.
        OutlinedTextField(
            value = sportText,
            onValueChange = NoOpTextChange,
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true)
                .padding(horizontal = 8.dp, vertical = 0.dp)
                .fillMaxWidth(),
            readOnly = true,
            label = label,
            trailingIcon = { TrailingIconContent(expanded)() },
            shape = CircleShape,
        )

        val sportExpanded = expanded.value
        // Keyed on the expanded state object, so the handler is built once and rebuilt only if a
        // different object is passed.
        val sportDismissRequest = remember(expanded) { SportFieldDismiss(expanded) }
        // The menu content gets this menu scope and the same state objects this field reads.
        ExposedDropdownMenu(
            expanded = sportExpanded,
            onDismissRequest = sportDismissRequest,
            content = { SportMenuContent(context, expanded, sport, mainViewModel, equipmentId, equipmentName)(this) }
        )
    }
}
