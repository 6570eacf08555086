/*
 * Composes the sport picker inside an exposed dropdown box: a read-only outlined field shows the
 * title for the current sport id and anchors a menu whose entries come from
 * ImportFileSportMenuContent. The constructor's state objects are passed on to the trailing icon,
 * the dismiss handler and the menu content. So a change to expanded or sport made through any of
 * them redraws the others. The field is enabled only while allowSave is true.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.Sports

@OptIn(ExperimentalMaterial3Api::class)
internal class ImportFileSportField(private val context: Context, private val sport: MutableIntState, private val allowSave: MutableState<Boolean>, private val expanded: MutableState<Boolean>, private val mainViewModel: MainViewModel, private val equipmentId: MutableIntState, private val equipmentName: MutableState<String>) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
    @Composable
    override fun invoke(scope: ExposedDropdownMenuBoxScope) {
        val title = Sports.getSportTitle(context, sport.intValue)
        OutlinedTextField(
            value = title,
            onValueChange = ImportFileNoOpTextChange,
            modifier = with(scope) {
                // menuAnchor is an extension that exists only inside ExposedDropdownMenuBoxScope,
                // which is why with(scope) is needed here. The true argument keeps the anchor
                // enabled so taps on the field reach the box.
                Modifier
                    .menuAnchor(MenuAnchorType.PrimaryEditable, true)
                    .padding(8.dp, 0.dp)
                    .fillMaxWidth()
            },
            enabled = allowSave.value,
            readOnly = true,
            label = { Text(stringResource(R.string.equipment_sport)) },
            trailingIcon = ImportFileTrailingIcon(expanded),
            shape = CircleShape
        )
        // Keyed on the state object, so the same dismiss handler is reused across recompositions
        // unless a different expanded state is passed in.
        val onDismissRequest = remember(expanded) { ImportFileDismissVisible(expanded) }
        scope.ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = onDismissRequest,
            content = ImportFileSportMenuContent(
                context,
                expanded,
                sport,
                mainViewModel,
                equipmentId,
                equipmentName
            )
        )
    }
}
