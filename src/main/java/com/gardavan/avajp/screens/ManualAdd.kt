/*
 * Builds a scrolling form for entering an activity by hand: title, description, sport, visibility,
 * equipment, start date and time, duration, distance, climb and photos. Every value lives in a
 * remembered state holder owned by this composable. The top-bar action receives all of them, and
 * sendInfo carries the save's progress and result back. Inputs lock while a save runs and unlock
 * after an error. A successful result navigates to the new activity through showActivity. Date,
 * time and duration dialogs are shown by flags and write their results back into the same holders.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SendingProgressData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.utils.DefaultDate
import com.gardavan.avajp.utils.DefaultTime
import com.gardavan.avajp.utils.DialTimeSelector
import com.gardavan.avajp.utils.PhotoZone
import com.gardavan.avajp.utils.RotationDatePicker
import com.gardavan.avajp.utils.RotationTimePicker
import com.gardavan.avajp.utils.StorageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.EOFException
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Ручное добавление активности: сводные данные, время старта и фотографии
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManualAdd(showActivity: (Int)->Unit,
              mainViewModel: MainViewModel = viewModel(factory = MainViewModel.factory),
              onClick: () -> Unit) {
    val description = remember { mutableStateOf("") }
    // These are the open flags for the sport and visibility menus. Each menu closes itself by
    // writing false on selection or dismissal.
    val expanded = remember { mutableStateOf(false) }
    val expandedVisible = remember { mutableStateOf(false) }
    // An entry's position in this array is the access value stored in visible, and the entry
    // itself is the text shown in the field.
    val visibleValues = stringArrayResource(R.array.visible)
    val localContext = LocalContext.current

    // Zero means no equipment is chosen. The sport menu resets it to zero whenever the sport
    // changes.
    val equipmentId = remember { mutableIntStateOf(0) }
    // This starts empty so the next line can fill in the localized text, which needs a composable
    // context and so cannot be produced inside remember's lambda.
    val equipmentName = remember { mutableStateOf("") }
    val expandedEquipment = remember { mutableStateOf(false) }
    // The empty name is replaced by the no-selection text during composition, so the field is
    // never blank. The sport menu writes the same text on every sport change.
    if (equipmentName.value == "") equipmentName.value = stringResource(R.string.equipment_no_selected)

    // Distance and climb stay text so the fields can hold partial input while the user types.
    val distanceKm = remember { mutableStateOf("0.1") }
    // Climb is kept in metres as text and starts at zero. No numeric check runs while typing.
    val climbM = remember { mutableStateOf("0") }
    // Duration is kept in whole seconds; the default is one minute.
    val durationSec = remember { mutableIntStateOf(60) }
    // cal is rebuilt on every recomposition with the current moment. Only the first composition's
    // values seed the remembered start date and time, because remember ignores later arguments.
    val cal = Calendar.getInstance()
    // Calendar.MONTH is zero-based, hence the +1. The date is kept as "d.M.yyyy", the form the date
    // picker returns, so the fifth of March 2024 gives "5.3.2024".
    val tmpStartDate = "${cal[Calendar.DAY_OF_MONTH]}.${cal[Calendar.MONTH]+1}.${cal[Calendar.YEAR]}"
    val startDate = remember { mutableStateOf(tmpStartDate) }
    // This uses 24-hour mode. Hour and minute live in the picker state, which is read directly by
    // the time button and passed whole to the save action.
    val startTime = rememberTimePickerState(
        initialHour = cal[Calendar.HOUR_OF_DAY],
        initialMinute = cal[Calendar.MINUTE],
        is24Hour = true)
    // Each flag shows one dialog at the bottom of the form, and each dialog clears its own flag
    // when it closes.
    val showDialogDate = remember { mutableStateOf(false) }
    val showDialogTime = remember { mutableStateOf(false) }
    val showDialogDuration = remember { mutableStateOf(false) }
    // allowSave drives the enabled flag of every input and the photo-folder cleanup below. True
    // means the form is editable.
    val allowSave = remember { mutableStateOf(true) }
    // sendInfo holds the save's progress. Its process, error and return_id values drive the
    // locking, the error toast and the navigation below.
    val sendInfo = remember { mutableStateOf(SendingProgressData())}
    // The sport is an index into R.array.sport. It starts at 1, the second entry, until a stored
    // default replaces it.
    val sportId = remember { mutableIntStateOf(1) }

    // Фотографии
    val selectImageUris = remember { mutableStateOf<List<Uri>>(listOf()) }
    // The picker result replaces the whole selection; picking again does not append to earlier
    // photos.
    val multiplePhotoPickLaunch = rememberLauncherForActivityResult(
        contract =
            ActivityResultContracts.PickMultipleVisualMedia(), onResult = { uris -> selectImageUris.value = uris }
    )

    // This is seeded once from the settings snapshot available at first composition. The
    // LaunchedEffect below may overwrite it from the stored flow.
    val visible = remember { mutableIntStateOf(mainViewModel.mySettings.defaultAccess) }
    // defaultAccess is used directly as an index into R.array.visible. It must be from 0 to the
    // array size minus 1, or this lookup throws.
    val visibleText = remember { mutableStateOf(visibleValues[visible.intValue]) }

    // A scope on the IO dispatcher so the save does not block the UI thread.
    val coroutineScope = CoroutineScope(Dispatchers.IO)

    // This holds a fresh SettingsData until the flow emits. The effect below is keyed on two of
    // its fields.
    val allSettingsFlow = mainViewModel.allSettings.collectAsState(SettingsData())

    // The title starts empty. Like every other input, its field is disabled while allowSave is
    // false.
    val title = remember { mutableStateOf("") }

    // Runs when the stored defaults arrive or change, not on every recomposition. While the stored
    // defaultSport is non-zero, the stored sport and access values are copied over sportId and
    // visible; a later choice stays.
    LaunchedEffect(allSettingsFlow.value.defaultSport, allSettingsFlow.value.defaultAccess) {
        if (allSettingsFlow.value.defaultSport != 0) {
            Log.d("my", "Settings: ${allSettingsFlow.value}")
            sportId.intValue = allSettingsFlow.value.defaultSport
            visible.intValue = allSettingsFlow.value.defaultAccess
        }
    }

    // A result with no error and a non-zero return_id means the save succeeded, so the screen
    // navigates to the new activity, once for that result. A return_id of zero never navigates.
    LaunchedEffect(sendInfo.value.error, sendInfo.value.return_id) {
        if (sendInfo.value.error == 0 && sendInfo.value.return_id != 0 ) showActivity(sendInfo.value.return_id)
    }

    // An error is reported only while process is non-zero. Codes 10, 11 and 56 have their own
    // messages, and any other code is shown with its number. Saving is re-enabled so the user can
    // correct the input and retry.
    if ((sendInfo.value.error != 0) && (sendInfo.value.process != 0)) {
        val errorText = when(sendInfo.value.error) {
            10 -> stringResource(R.string.error_activity_exist)
            11 -> stringResource(R.string.error_title_length)
            56 -> stringResource(R.string.error_unsupported_file)
            else -> "${stringResource(R.string.error_import_track)}: #${sendInfo.value.error}"
        }

        Toast.makeText(
            localContext,
            errorText,
            Toast.LENGTH_SHORT).show()
        // Returns the form to an editable state after the error message.
        allowSave.value =true
    } else {
        // No error but a process in progress means a save is running, so the form stays locked
        // until a result arrives.
        if ((sendInfo.value.error == 0) && (sendInfo.value.process != 0)){
            allowSave.value = false
        }
    }

    // очистить папку для фото
    LaunchedEffect(allowSave.value) {
        if (allowSave.value) try {
            // When the form opens and when a failed save opens it again, but not while a save
            // runs, this clears the photo staging folder for index 0, so files left there by an
            // earlier save attempt do not carry over. deleteRecursively signals failure by
            // returning false, not by throwing.
            File(StorageUtil.photoPath(localContext, 0)).deleteRecursively()
        } catch (e: EOFException) { Log.d("my", "Photo path not delete") }
    }
    // sendInfo is passed to SendingBroadcastManager. Every branch above that depends on the save
    // result reads this same holder.
    SendingBroadcastManager(sendInfo)

    // The top bar carries back navigation and the save action. The form below scrolls vertically
    // inside the scaffold's padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.manual_add)) },
                navigationIcon = {
                    IconButton(onClick = onClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    // Сохранение активности
                    manualAddActions(sendInfo, title, distanceKm, durationSec, allowSave, coroutineScope, selectImageUris,
                        localContext, description, sportId, visible, equipmentId, climbM, startDate, startTime)
                }
            )
        },
        ) { innerPadding ->
            Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                shape = CircleShape,
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .fillMaxWidth(),
                enabled = allowSave.value,
                label = { Text(stringResource(R.string.title)) },
                placeholder = { Text(stringResource(R.string.title)) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Description
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .fillMaxWidth(),
                enabled = allowSave.value,
                label = { Text(stringResource(R.string.description)) },
                placeholder = { Text(stringResource(R.string.description)) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 4,
                minLines = 2,
            )

            Spacer(modifier = Modifier.height(10.dp))

            // This row holds only the sport menu, whose items are the R.array.sport entries. The
            // chosen position is stored in sportId.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
                ) {
                /// Спорт
                ExposedDropdownMenuBox(
                    expanded = expanded.value,
                    onExpandedChange = { expanded.value = it },
                ) {
                    // The array is read inside the box, so the field's text and the menu's items
                    // come from the same entries.
                    val sports = stringArrayResource(R.array.sport)
                    // getOrElse shows an empty field instead of throwing when sportId falls
                    // outside the array, for example when a stored default is beyond its last
                    // entry.
                    OutlinedTextField(
                        value = sports.getOrElse(sportId.intValue) { "" },
                        onValueChange = {},
                        readOnly = true,
                        enabled = allowSave.value,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                        modifier = Modifier.menuAnchor()
                    )
                    ExposedDropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = { expanded.value = false }
                    ) {
                        // A sport choice also clears the equipment because equipment lists are per
                        // sport. The LaunchedEffect keyed on sportId then asks for the new list.
                        sports.forEachIndexed { index, name ->
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = {
                                    sportId.intValue = index
                                    // при смене спорта снаряжение сбрасывается
                                    equipmentId.intValue = 0
                                    equipmentName.value = localContext.getString(R.string.equipment_no_selected)
                                    expanded.value = false
                                }
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Видимость
            ExposedDropdownMenuBox(
                expanded = expandedVisible.value,
                onExpandedChange = { expandedVisible.value = it },
            ) {
                // The field shows visibleText, not visible, so a selection has to update both
                // holders together.
                OutlinedTextField(
                    value = visibleText.value,
                    onValueChange = {},
                    readOnly = true,
                    enabled = allowSave.value,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedVisible.value) },
                    modifier = Modifier.menuAnchor()
                )
                ExposedDropdownMenu(
                    expanded = expandedVisible.value,
                    onDismissRequest = { expandedVisible.value = false }
                ) {
                    // index becomes the stored access value, and item becomes the displayed text.
                    visibleValues.forEachIndexed { index, item ->
                        DropdownMenuItem(
                            text = { Text(item) },
                            onClick = {
                                visible.intValue = index
                                visibleText.value = item
                                expandedVisible.value = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Снаряжение
            ExposedDropdownMenuBox(
                expanded = expandedEquipment.value,
                onExpandedChange = { expandedEquipment.value = it },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The list is queried for the currently selected sport and starts empty until the
                // answer arrives. After a sport change it reflects the new sport.
                LaunchedEffect(sportId.intValue) { mainViewModel.getEquipments(sportId.intValue) }
                // Only the data list is read here. While it is empty, the menu opens with no
                // items.
                val equipmentList = mainViewModel.getEquipmentState
                OutlinedTextField(
                    value = equipmentName.value,
                    onValueChange = {},
                    readOnly = true,
                    enabled = allowSave.value,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedEquipment.value) },
                    modifier = Modifier.menuAnchor()
                )
                ExposedDropdownMenu(
                    expanded = expandedEquipment.value,
                    onDismissRequest = { expandedEquipment.value = false }
                ) {
                    // Each item stores the equipment's id and name. The id is what
                    // manualAddActions receives; the name is only displayed.
                    equipmentList.value.data.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.name) },
                            onClick = {
                                equipmentId.intValue = item.equipment_id
                                equipmentName.value = item.name
                                expandedEquipment.value = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            HorizontalDivider()

            Spacer(modifier = Modifier.height(10.dp))

            // Data and Time of start
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.date_start))
                // This opens the date dialog below. The button shows startDate as stored, e.g.
                // "5.3.2024".
                Button(onClick = { showDialogDate.value = true }) {
                    Text(startDate.value)
                }
                Button(onClick = { showDialogTime.value = true }) {
                    // Locale.ROOT keeps ASCII digits whatever the device language; 7:05 is shown
                    // as "07:05".
                    Text(String.format(Locale.ROOT, "%02d:%02d", startTime.hour, startTime.minute))
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Duration
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.duration))
                Button(onClick = { showDialogDuration.value = true }) {
                    // Shown as a raw number of seconds, e.g. 60 for the default.
                    Text("${durationSec.intValue}")
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Distance and climb share this row equally through weight(1f) on each field.
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {

                // Distance
                OutlinedTextField(
                    value = distanceKm.value,
                    onValueChange = { distanceKm.value = it },
                    shape = CircleShape,
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .weight(1f),
                    label = { Text(stringResource(R.string.distance)) },
                    placeholder = { Text(stringResource(R.string.distance)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    enabled = allowSave.value,
                )

                // Climb
                OutlinedTextField(
                    value = climbM.value,
                    onValueChange = { climbM.value = it },
                    shape = CircleShape,
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .weight(1f),
                    label = { Text(stringResource(R.string.climb)) },
                    placeholder = { Text(stringResource(R.string.climb)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    enabled = allowSave.value,
                )

            }

            Spacer(modifier = Modifier.height(10.dp))

            HorizontalDivider()

            Spacer(modifier = Modifier.height(10.dp))
            // PhotoZone receives the selection holder and the launcher. The picker result replaces
            // selectImageUris, which the save action reads.
            PhotoZone(selectImageUris, multiplePhotoPickLaunch)

            // The dialog is composed only while the flag is true. The picker gets cal's MONTH
            // zero-based, as Calendar keeps it, and its second callback writes the picked
            // "d.M.yyyy" string into startDate.
            if (showDialogDate.value) {
                Log.i("svdate", "${cal[Calendar.MONTH]} - ${Calendar.getInstance()[Calendar.YEAR]}")

                try {
                    // Parses startDate back into cal so the picker opens on the chosen day. If
                    // parsing fails, cal keeps the current date, and a null result leaves cal
                    // unchanged.
                    val date = SimpleDateFormat(
                        "d.M.yyyy",
                        Locale.ROOT
                    ).parse(startDate.value)
                    cal.time = date ?: cal.time
                    Log.d("date", "Geted: ${cal[Calendar.YEAR]}")
                } catch (e: Exception) {
                    Log.e("date", "Fail: $e")
                }

                // годы выбора: с 2010 по текущий
                RotationDatePicker(
                    stringResource(R.string.date_start),
                    DefaultDate(
                        cal[Calendar.YEAR],
                        cal[Calendar.MONTH],
                        cal[Calendar.DAY_OF_MONTH],
                        2010,
                        Calendar.getInstance()[Calendar.YEAR]
                    ),
                    { showDialogDate.value = false },
                    { date -> startDate.value = date }
                )
            }

            if (showDialogTime.value) {
                // Both callbacks only close the dialog. The chosen time is read from startTime
                // when saving.
                DialTimeSelector(
                    startTime,
                    { showDialogTime.value = false },
                    { showDialogTime.value = false }
                )
            }

            if (showDialogDuration.value) {
                // Splits the stored seconds for the picker, e.g. 3725 s gives 1 h, 2 min, 5 s.
                val hours = durationSec.intValue / 3600
                // Division and then modulo drop the hours part: 3725 / 60 is 62 minutes, and 62 %
                // 60 leaves 2.
                val mins = ((durationSec.intValue / 60) % 60)
                val secs = durationSec.intValue % 60

                // The first lambda only clears the flag. The second argument, built from
                // durationSec, receives the picked duration.
                RotationTimePicker(
                    stringResource(R.string.duration),
                    DefaultTime(
                        hours,
                        mins,
                        secs
                    ),
                    { showDialogDuration.value = false },
                    durationSetter(durationSec)
                )
            }

        }

    }

}
