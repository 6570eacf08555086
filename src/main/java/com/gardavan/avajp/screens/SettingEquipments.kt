/*
 * Shows the equipment settings screen. On first composition it asks the view model for equipment,
 * then draws a spinner, an empty message, a list or an error box from getEquipmentState. The form
 * values (id, name, description, sport, weight) are remembered state objects created here. The
 * same objects are passed to the top-bar button, the list items and the bottom-sheet form, so any
 * of them can fill or clear the shared values. When setEquipmentState reports it has finished, the
 * form is either closed and cleared, or a toast lists the reported reasons.
 */
package com.gardavan.avajp.screens

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.skydoves.flexible.bottomsheet.material3.FlexibleBottomSheet
import com.skydoves.flexible.core.FlexibleSheetSize
import com.skydoves.flexible.core.rememberFlexibleBottomSheetState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.ErrorBox

@OptIn(
    ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class
)
@Composable
fun SettingEquipments(model: MainViewModel = viewModel(factory = MainViewModel.factory), onClick: () -> Unit) {

    var showForm = remember { mutableStateOf(false) }
    var expandedSport = remember { mutableStateOf(false) }
    var scrollState = rememberScrollState()

    // Starts at 0 and is set back to 0 after a successful set, together with name, description and
    // weight.
    var equipmentId = remember { mutableIntStateOf(0) }
    var name = remember { mutableStateOf("") }
    var description = remember { mutableStateOf("") }
    // Starts at 1 and is left out of the success reset below, so the last chosen sport stays
    // selected for the next form.
    var sport = remember { mutableIntStateOf(1) }
    var weightG = remember { mutableIntStateOf(0) }

    val context = LocalContext.current

    // The key is a constant, so this runs once each time the screen enters composition;
    // recompositions do not reload the list.
    LaunchedEffect(key1 = null) {
        model.getEquipments(null)
    }

    // This check is read during composition, not inside an effect, so it is evaluated again on
    // every recomposition while the state stays finished.
    if (!model.setEquipmentState.value.isLoading && model.setEquipmentState.value.endReached) {
        // Error 0 is the success branch: it hides the sheet and clears the fields.
        if (model.setEquipmentState.value.error == 0) {
            showForm.value = false
            equipmentId.intValue = 0
            name.value = ""
            description.value = ""
            weightG.intValue = 0
        } else if (model.setEquipmentState.value.error == 400) {

            var msgError = ""

            // A null reasons list leaves the message empty. Each code becomes its string plus a
            // dot; for example, reasons [10, 99] give the text for 10, a dot, the unknown-error
            // text and a dot.
            model.setEquipmentState.value.reasons?.forEach { item ->

                msgError += stringResource(
                    when (item) {
                        10 -> R.string.error_equipment_10
                        11 -> R.string.error_equipment_11
                        12 -> R.string.error_equipment_12
                        13 -> R.string.error_equipment_13
                        else -> R.string.error_unknown
                    }
                ) + "."

            }
            Toast.makeText(
                LocalContext.current, msgError, Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                LocalContext.current, stringResource(R.string.error_unknown), Toast.LENGTH_SHORT
            ).show()
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = {
                Text(text = stringResource(R.string.screen_equipment))
            },
            navigationIcon = {
                NavigationIcon(onClick)
            },
            actions = {
                NewEquipmentButton(
                    showForm, equipmentId, name, description, weightG, model
                )
            })
    }, content = { innerPadding ->
        if (model.getEquipmentState.value.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (model.getEquipmentState.value.error == 0) {
            if (model.getEquipmentState.value.data.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = stringResource(R.string.error_no_equipment))
                }
            } else {
                // Only the list applies innerPadding; the centered boxes fill the whole size
                // instead.
                LazyColumn(modifier = Modifier.padding(innerPadding)) {
                    EquipmentItems(
                        model,
                        showForm,
                        name,
                        description,
                        sport,
                        weightG,
                        equipmentId
                    )
                }
            }
        } else if (model.getEquipmentState.value.error != null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Here the error value is used as a string resource id, unlike the numeric reason
                // codes of setEquipmentState.
                ErrorBox(stringResource(model.getEquipmentState.value.error!!))
            }
        }
        if (showForm.value) {
            // These sizes are fractions of the sheet's available height. The two skip flags below
            // mean only the fully expanded size is used.
            val flexibleSheetSize = FlexibleSheetSize(
                fullyExpanded = 0.9f, intermediatelyExpanded = 0.7f, slightlyExpanded = 0.15f
            )
            // The sheet is only composed while showForm is true, so isModal is always true when it
            // is read.
            FlexibleBottomSheet(
                onDismissRequest = HideFormAction(showForm), sheetState = rememberFlexibleBottomSheetState(
                    isModal = showForm.value,
                    skipSlightlyExpanded = true,
                    skipIntermediatelyExpanded = true,
                    flexibleSheetSize = flexibleSheetSize
                ), containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
            ) { SettingEquipmentsSheetContent(
                expandedSport,
                sport,
                weightG,
                context,
                name,
                description,
                model,
                equipmentId,
                scrollState
            ) }
        }
    })
}
