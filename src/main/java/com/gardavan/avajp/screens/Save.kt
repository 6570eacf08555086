/*
 * Shows the screen for a just-recorded activity. The user can name and describe it, choose its
 * sport, visibility and equipment, attach photos, and then either keep it or discard it. The track
 * summary comes from readTrackInfo, and the form values live in remembered states. All of them are
 * handed to SaveTopBarActions, whose returned actions run in the app bar. Discarding takes a
 * confirmation dialog, which deletes currentTrack.json from filesDir and then calls onClick. The
 * equipment picker appears only when the settings token is non-empty, and the statistics block
 * appears only when moveTime exceeds 10.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.utils.ActivityParameter
import com.gardavan.avajp.utils.SimpleAlertDialog
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.dateLongFormatter
import com.gardavan.avajp.utils.PhotoZone
import com.gardavan.avajp.utils.distanceFormatter
import com.gardavan.avajp.utils.distancePoint
import com.gardavan.avajp.utils.getTitleTime
import com.gardavan.avajp.utils.readTrackInfo
import com.gardavan.avajp.utils.timerFormatterShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.io.File

/**
 * onClick is called after a confirmed discard and is also passed on to the top-bar actions. model
 * falls back to a MainViewModel built by its own factory.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Save(context: Context, model: MainViewModel = viewModel(factory = MainViewModel.factory), onClick:()-> Unit) {
    val description = remember { mutableStateOf("") }
    // Open flags for the sport and visibility dropdowns. Each menu box toggles its flag through
    // onExpandedChange.
    val expanded = remember { mutableStateOf(false) }
    val expandedVisible = remember { mutableStateOf(false) }
    val visibleList = stringArrayResource(R.array.visible)
    // This doubles as the expanded flag of the equipment menu box, not of a separate dialog.
    val showEquipmentDialog = remember { mutableStateOf(false) }
    val equipmentId = remember { mutableIntStateOf(0) }
    val equipmentName = remember { mutableStateOf("") }
    val showForgottenDialog = remember { mutableStateOf(false) }
    // Starts false and is only ever set to true in this function. The top-bar actions and the
    // statistics block both read it.
    val validToSave = remember { mutableStateOf(false) }



    // The current recording file inside app-private storage. It is passed to the save actions and
    // deleted on a confirmed discard.
    val file = File(context.filesDir, "currentTrack.json")
    // Not wrapped in remember, so the track info is read again on every recomposition.
    val record = readTrackInfo(context)
    // Seeded once from the recorded sport. After that, remember keeps the user's choice across
    // recompositions.
    val sport = remember { mutableIntStateOf( record.sport.toInt()) }

    // The picker result replaces the whole list instead of appending to it. A cancelled multi-pick
    // delivers an empty list, which clears any earlier selection.
    var selectImageUris = remember { mutableStateOf<List<Uri>>(emptyList()) }

    val contract = ActivityResultContracts.PickMultipleVisualMedia()
    val launcher = rememberLauncherForActivityResult(contract) { uris ->
        selectImageUris.value = uris
    }

    // The default access from settings is used as an index into visibleList. It must therefore lie
    // within that array's bounds.
    val visible = remember { mutableIntStateOf( model.mySettings.defaultAccess) }
    // Computed only on first composition. Later changes come from the visibility dropdown, which
    // receives both states.
    val visibleText = remember { mutableStateOf( visibleList[visible.intValue]) }

    Log.d("my","settings: "+model.mySettings)
    // A new IO scope is created on each recomposition and handed to the top-bar actions so their
    // work can run off the main thread.
    val scope = CoroutineScope(Dispatchers.IO)
    val localContext = LocalContext.current
    // Built from the composition's LocalContext, while the other helpers here use the context
    // parameter.
    val manager = DataStoreManager(localContext)

    // Resolved here because stringResource needs a composable scope, while the top-bar code
    // receives the text as a plain string.
    val noData = stringResource(R.string.no_data_save)


    // A moveTime of 10 or less keeps validToSave false, which hides the statistics. A value of 11
    // turns it on. This also keeps the average-speed division below from running with a zero move
    // time.
    if (record.moveTime > 10) { validToSave.value = true }


    Log.d("my","POINTS: "+record.geoPoints.size)
    // Recomputed every composition, but the remembered title below captures only the first value.
    // Changing the sport later therefore leaves the title untouched.
    val defaultTitle = String.format("%s %s", stringResource(getTitleTime(record.startTime)), Sports.getSportTitle(context, sport.intValue, false))
    val title = remember { mutableStateOf( defaultTitle ) }
    equipmentName.value = stringResource(R.string.equipment_no_selected)

    // SaveTopBarActions returns a function that is invoked with the actions RowScope as its
    // receiver, so its items lay out inside the app bar row.
    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.save_screen)) },
            actions = {
                SaveTopBarActions(validToSave,context,record,file,title,description,sport,visible,equipmentId,scope, onClick,noData,model,manager,selectImageUris)(this)
            } )
        },
        content = { innerPadding ->
            Column (
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(innerPadding),

                verticalArrangement  = Arrangement.Top,
                horizontalAlignment = Alignment.Start ) {

                    // Edits go straight into title, which the top-bar actions read when saving.
                    OutlinedTextField(
                        value = title.value,
                        onValueChange = { title.value = it },
                        modifier = Modifier
                            .padding(horizontal = 8.dp)
                            .fillMaxWidth(),
                        label = { Text(stringResource(R.string.text_activity_title)) },
                        placeholder = { Text(stringResource(R.string.text_activity_title_hint)) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                        ),
                        shape = CircleShape
                    )
                Spacer(modifier = Modifier.height(10.dp))
                // Shows two to four lines before the field scrolls, with sentence capitalisation.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .fillMaxWidth(),
                    label = { Text(stringResource(R.string.text_activity_description)) },
                    placeholder = { Text(stringResource(R.string.text_activity_description_hint)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                    ),
                    singleLine = false,
                    maxLines = 4,
                    minLines = 2,
                    shape = RoundedCornerShape(18.dp)
                )
                Spacer(modifier = Modifier.height(10.dp))
                Row(modifier = Modifier
                    .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top )
               {
                    // The sport menu also receives the equipment id and name, so a sport change
                    // can update the equipment selection too.
                    ExposedDropdownMenuBox(expanded = expanded.value,
                        onExpandedChange = { expanded.value = it },
                        content = {
                          with(SportDropdownContent(context,sport, expanded, model,equipmentId,equipmentName) { Text(stringResource(R.string.text_activity_sport)) }) { invoke() }
                        }
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                // The visibility menu writes both the chosen index and its label text.
                ExposedDropdownMenuBox(expanded = expandedVisible.value,
                    onExpandedChange = { expandedVisible.value = it },
                    content = {
                        with(VisibleListDropdownContent(visibleText,expandedVisible, visibleList,visible) { Text(stringResource(R.string.text_activity_access)) }) { invoke() }
                    }
                )

                // With an empty token the equipment picker is not shown at all, so equipmentId
                // keeps whatever value it already holds.
                if (model.mySettings.token != "") {
                    Spacer(modifier = Modifier.height(10.dp))
                    ExposedDropdownMenuBox(expanded = showEquipmentDialog.value,
                        onExpandedChange = { showEquipmentDialog.value = it },
                        modifier = Modifier
                            .fillMaxWidth(),
                        content = {
                            with(EquipmentDropdownContent(equipmentName,showEquipmentDialog, model, sport, equipmentId)) { Content() }
                        }
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))


                if (validToSave.value) {
                    // Activity data
                    Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                        Text(text = stringResource(R.string.date_start)+": ")
                        // The start time is formatted as a long date through the context-aware
                        // helper.
                        Text(text = dateLongFormatter(context, record.startTime), fontWeight = FontWeight.Bold)
                    }

                    Row(modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.Top ) {
                        // The distance unit label is chosen from the distance value by
                        // distancePoint.
                        ActivityParameter(R.drawable.distance3, distanceFormatter(record.distance), stringResource(distancePoint(record.distance))   )
                        ActivityParameter(R.drawable.time, timerFormatterShort(record.moveTime), ""  )
                        // This division only runs inside the block guarded by validToSave, so
                        // moveTime is above 10 here.
                        val averageSpeed = (record.distance / record.moveTime)
                        // Multiplying by 36, truncating with toInt and dividing by 10 scales the
                        // value by 3.6 and keeps one decimal, cut off rather than rounded. For
                        // example, 3.0 becomes 108.0, then 108, then 10.8.
                        ActivityParameter(R.drawable.speed, ((averageSpeed * 36f).toInt() / 10f).toString() ,  stringResource(R.string.point_kmph)  )
                    }
                    Row(modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.Top ) {
                        // Climb and decline are shown as raw toString values, with no formatting
                        // applied.
                        ActivityParameter(R.drawable.uphil, record.climb.toString(), stringResource(R.string.point_meter_short)  )
                        ActivityParameter(R.drawable.downhil, record.decline.toString(), stringResource(R.string.point_meter_short)  )
                        // Max speed uses the same 3.6 scaling with truncation to one decimal as
                        // the average speed.
                        ActivityParameter(R.drawable.max_speed, ((record.maxSpeed * 36f).toInt() / 10f).toString() ,  stringResource(R.string.point_kmph)  )
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                // Photos
                Row(modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically )
                {
                    Text(text = stringResource(R.string.text_photos), style = MaterialTheme.typography.titleLarge)
                    // Restricts the picker to images. The new result replaces the current
                    // selection instead of adding to it.
                    TextButton( onClick = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, content = { Text(stringResource(R.string.button_photo_add))}  )

                }


                // PhotoZone gets both the selection state and the launcher, so it can show the
                // chosen images and start another pick.
                PhotoZone(selectImageUris, launcher)


                Spacer(modifier = Modifier.height(25.dp))

                // This button only opens the confirmation. Nothing is deleted until the dialog is
                // confirmed.
                OutlinedButton(
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .fillMaxWidth(),
                    onClick = { showForgottenDialog.value = true }, content = {
                    Text(stringResource(R.string.button_dont_save))
                }
                )
            }
        },
    )
    if (showForgottenDialog.value) {

        // On confirm, the recording file is deleted before onClick runs, and the result of delete
        // is not checked. Dismissing only hides the dialog and keeps the file.
        SimpleAlertDialog(onDismiss =  {showForgottenDialog.value = false}, onConfirm = {
            file.delete(); onClick(); showForgottenDialog.value = false
        }, title = stringResource(R.string.button_delete_record), text = stringResource(R.string.confirm_forgot), icon = Icons.Default.Warning)
    }
}
