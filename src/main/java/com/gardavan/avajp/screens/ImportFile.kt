/*
 * Builds the screen that imports an activity file. The user picks a document, enters a title and
 * description, chooses sport, visibility, optional equipment and photos, then taps Done, which
 * passes all of it to importFileSubmit on an IO coroutine. Progress and results come back as
 * broadcasts, which SendingBroadcastManager writes into the shared sendInfo state. From that state
 * the screen shows a toast and reopens the inputs on error, locks them through allow_save while an
 * import runs or after it succeeds, and calls showActivity with the new id on success. Stored
 * settings supply the starting sport and visibility, and a stored token decides whether equipment
 * can be chosen.
 */
package com.gardavan.avajp.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SendingProgressData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.ImportService
import com.gardavan.avajp.utils.PhotoZone
import com.gardavan.avajp.utils.StorageUtil
import java.io.EOFException
import java.io.File
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportFile(showActivity: (Int) -> Unit, mainViewModel: MainViewModel = viewModel(factory = MainViewModel.factory), onClick: () -> Unit) {
    var title = remember { mutableStateOf("") }
    var expandedVisible = remember { mutableStateOf(false) }
    var expanded = remember { mutableStateOf(false) }
    var import_file = remember { mutableStateOf<Uri?>(null) }
    // Labels for the visibility choices; a label's position in this array is the visibility value
    // that is stored in visible.
    val visibleValues = stringArrayResource(R.array.visible)
    val context = LocalContext.current

    // OpenDocument gives null when the picker is cancelled, so cancelling also clears an earlier
    // choice, and Done then does nothing until a file is picked again.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = {avalaibleFile ->
            import_file.value = avalaibleFile
        }
    )

    // 0 stands for no equipment chosen; it is also the value sent when the equipment picker is
    // hidden.
    val equipmentId = remember { mutableIntStateOf(0) }
    val equipmentName = remember { mutableStateOf("") }
    val expandedEquipment = remember { mutableStateOf(false) }

    // One switch that enables or disables every input, the file button and Done together; it is
    // true at start and after an error, and false while an import reports progress without error.
    val allow_save = remember { mutableStateOf(true) }
    // Shared with SendingBroadcastManager, which replaces it on each broadcast, and with
    // importFileSubmit, which receives the holder itself.
    var sendInfo = remember {
        mutableStateOf(SendingProgressData())
    }
    // Starts at 1 and is replaced by the stored default sport once the settings flow delivers a
    // nonzero one.
    var sport = remember { mutableIntStateOf(1) }

    // Each pick replaces the whole list rather than adding to it.
    val selectImageUris = remember { mutableStateOf<List<Uri>>(listOf()) }
    val photoPickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
        onResult = {uris ->
            selectImageUris.value = uris
        }
    )

    // The stored default access is used directly as an index into visibleValues on the next line,
    // so it has to fall within that array.
    val visible = remember { mutableIntStateOf(mainViewModel.mySettings.defaultAccess) }
    val visible_text = remember { mutableStateOf(visibleValues[visible.intValue]) }
    // importFileSubmit is launched on this scope so the file and network work stays off the main
    // thread.
    val scope = CoroutineScope(Dispatchers.IO)
    // Until the flow emits, this holds a default SettingsData; the effect below ignores it while
    // its defaultSport is 0.
    val all_settings = mainViewModel.allSettings.collectAsState(initial = SettingsData())

    val description = remember { mutableStateOf("") }

    // Set during composition because stringResource can only be read there; an empty name means no
    // label has been set yet.
    if (equipmentName.value == "") equipmentName.value = stringResource(R.string.equipment_no_selected)
    // The stored sport and access overwrite the current values when the stored defaults arrive or
    // change, and only when the stored default sport is nonzero; a later choice stays.
    LaunchedEffect(all_settings.value.defaultSport, all_settings.value.defaultAccess) {
        if (all_settings.value.defaultSport != 0) {
            Log.d("my", "Settings: ${all_settings.value}")
            sport.intValue = all_settings.value.defaultSport
            visible.intValue = all_settings.value.defaultAccess
        }
    }

    // showActivity is called once for a successful result with a nonzero return_id; the second
    // broadcast of the same result does not call it again.
    LaunchedEffect(sendInfo.value.error, sendInfo.value.return_id) {
        if(sendInfo.value.error == 0 && sendInfo.value.return_id != 0) {
            showActivity(sendInfo.value.return_id)
        }
    }
    // Both error and process must be nonzero; a nonzero error on its own, with process 0, is
    // neither shown nor allowed to change allow_save.
    if((sendInfo.value.error != 0) && (sendInfo.value.process != 0)) {
        // For example, error 56 shows the unsupported file text, and error 3 shows the generic
        // import error text followed by ": #3".
        val text = when(sendInfo.value.error) {
            10 -> stringResource(R.string.error_activity_exist)
            11 -> stringResource(R.string.error_title_length)
            56 -> stringResource(R.string.error_unsupported_file)
            else -> stringResource(R.string.error_import_track) + ": #${sendInfo.value.error}"
        }
        Toast.makeText(context,  text ,
            Toast.LENGTH_SHORT).show()
        // Reopens the inputs so the user can correct them and try again; when allow_save was
        // false, this change also re-runs the cleanup effect below.
        allow_save.value = true
    } else {
        // A nonzero process without an error means an import is running or has finished. In this
        // screen only an error sets allow_save back to true, so after a success the inputs stay
        // locked.
        if(sendInfo.value.error == 0 && sendInfo.value.process != 0) {
            allow_save.value = false
        }
    }
    // This runs when the screen opens and when a failed import opens the inputs again, not while
    // an import runs, so the photos copied for it stay until it sends them. Only EOFException is
    // caught here.
    LaunchedEffect(allow_save.value) {
        if (allow_save.value) try {
            // Removes the whole directory returned by StorageUtil.photoPath for id 0, together
            // with everything in it.
            File(StorageUtil.photoPath(context, 0)).deleteRecursively()
        } catch (e: EOFException) {
            Log.d("my", "Photo path not delete")
        }
    }

        // Keeps the broadcast receiver registered while this screen is composed, so import results
        // reach sendInfo.
        SendingBroadcastManager(sendInfo)

        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(stringResource(R.string.import_title))
                    },
                    navigationIcon = {
                        IconButton(onClick = onClick) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = {
                                val file = import_file.value
                                if (file != null) {
                                    // The result of the previous attempt is replaced with a fresh
                                    // SendingProgressData before the new import starts, so the
                                    // effects keyed on error and return_id see new values.
                                    sendInfo.value = SendingProgressData()
                                    scope.launch {
                                        // The state holders are passed rather than their values,
                                        // so importFileSubmit reads what the fields hold at the
                                        // time it runs and can write its progress into sendInfo.
                                        importFileSubmit(
                                            context,
                                            import_file,
                                            selectImageUris,
                                            title,
                                            description,
                                            sport,
                                            visible,
                                            equipmentId,
                                            sendInfo
                                        )
                                    }
                                }
                            },
                            enabled = allow_save.value
                        ) {
                            Icon(Icons.Filled.Done, contentDescription = null)
                        }
                    }
                )
            },
        ) { innerPadding ->
            Column(
                modifier
                    = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(innerPadding)
                ,
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top

            ) {

                // The picker accepts any MIME type; whether the file can be read is decided later,
                // and an unsupported one comes back as error 56.
                OutlinedButton(
                    onClick = {
                        launcher.launch(arrayOf("*/*"))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 8.dp,
                        ),
                    enabled = allow_save.value,

                    ) {
                    // Shows the last path segment of the chosen document's URI, or the prompt text
                    // while no file has been picked.
                    Text(import_file.value?.lastPathSegment ?: stringResource(R.string.import_file))
                }
                Spacer(modifier = Modifier.height(10.dp))

                OutlinedTextField(
                    value = title.value,
                    onValueChange = { newValue: String ->
                        title.value = newValue
                    },
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .fillMaxWidth(),
                    enabled = allow_save.value,
                    label = { Text(stringResource(R.string.title)) },
                    placeholder = { Text(stringResource(R.string.title)) },
                    shape = RoundedCornerShape(50),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The field grows from two to four visible lines as the description gets longer.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { newValue: String ->
                        description.value = newValue
                    },
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .fillMaxWidth(),
                    enabled = allow_save.value,
                    label = { Text(stringResource(R.string.description)) },
                    placeholder = { Text(stringResource(R.string.description)) },
                    shape = RoundedCornerShape(18.dp),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    maxLines = 4,
                    minLines = 2,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Sport chooser; what it shows and what it stores is the position of the
                    // chosen name in R.array.sports.
                    ExposedDropdownMenuBox(
                        expanded = expanded.value,
                        onExpandedChange = {expanded.value = it},


                        ) {
                        val sports = stringArrayResource(R.array.sports)
                        OutlinedTextField(
                            value = sports.getOrElse(sport.intValue) { "" },
                            onValueChange = {},
                            readOnly = true,
                            enabled = allow_save.value,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp)
                        )
                        ExposedDropdownMenu(
                            expanded = expanded.value,
                            onDismissRequest = { expanded.value = false }
                        ) {
                            // The array position becomes the sport value, and the equipment menu
                            // compares each item's sport field with it, so the order of this array
                            // has to match those values.
                            sports.forEachIndexed { index, name ->
                                DropdownMenuItem(
                                    text = { Text(name) },
                                    onClick = {
                                        sport.intValue = index
                                        // a new sport clears the chosen equipment
                                        equipmentId.intValue = 0
                                        equipmentName.value = context.getString(R.string.equipment_no_selected)
                                        expanded.value = false
                                    }
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Visibility chooser; it shows visible_text, which is updated only when an item is
                // picked here.
                ExposedDropdownMenuBox(
                    expanded = expandedVisible.value,
                    onExpandedChange = {expandedVisible.value = it},
                    ) {
                        OutlinedTextField(
                            value = visible_text.value,
                            onValueChange = {},
                            readOnly = true,
                            enabled = allow_save.value,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedVisible.value) },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp)
                        )
                        ExposedDropdownMenu(
                            expanded = expandedVisible.value,
                            onDismissRequest = { expandedVisible.value = false }
                        ) {
                            // Picking an item stores its index for the import and its label for
                            // display, so the two stay in step.
                            visibleValues.forEachIndexed { index, item ->
                                DropdownMenuItem(
                                    text = { Text(item) },
                                    onClick = {
                                        visible.intValue = index
                                        visible_text.value = item
                                        expandedVisible.value = false
                                    }
                                )
                            }
                        }
                }
                // The equipment picker appears only when a non-empty token is stored. Otherwise
                // equipmentId stays at 0 and is passed to the import as it is.
                if(mainViewModel.mySettings.token != "") {
                    // The equipment of every sport is loaded once; the menu filters it by sport.
                    LaunchedEffect(null) { mainViewModel.getEquipments(null) }
                    Spacer(modifier = Modifier.height(10.dp))
                    // Shows the name of the chosen equipment, or the no-selection text after a
                    // sport change or while none is chosen.
                    ExposedDropdownMenuBox(
                        expanded = expandedEquipment.value,
                        onExpandedChange = {
                            expandedEquipment.value = it
                        },
                        Modifier
                            .fillMaxWidth()
                    ) {
                        OutlinedTextField(
                            value = equipmentName.value,
                            onValueChange = {},
                            readOnly = true,
                            enabled = allow_save.value,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedEquipment.value) },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp)
                        )
                        ExposedDropdownMenu(
                            expanded = expandedEquipment.value,
                            onDismissRequest = { expandedEquipment.value = false }
                        ) {
                            // Lists only the loaded equipment whose sport matches the current
                            // choice; if the list has not loaded yet, the menu has no items.
                            mainViewModel.getEquipmentState.value.data.filter { it.sport == sport.intValue }.forEach { equipment ->
                                DropdownMenuItem(
                                    text = { Text(equipment.name) },
                                    onClick = {
                                        equipmentId.intValue = equipment.equipment_id
                                        equipmentName.value = equipment.name
                                        expandedEquipment.value = false
                                    }
                                )
                            }
                        }
                    }
                }


                Spacer(modifier = Modifier.height(10.dp))
                // PhotoZone receives the same state that photoPickLauncher fills, so picked images are
                // shown there and sent with the import.
                PhotoZone(selectImageUris, photoPickLauncher)

            }
        }
}

/**
 * Turns import broadcasts into updates of the given state for as long as the composable is in the
 * composition.
 */
@Composable
fun SendingBroadcastManager(sendInfo: MutableState<SendingProgressData>) {
    val context = LocalContext.current

    // Keyed on context, so the receiver is registered once, and it is unregistered and registered
    // again only if the context changes.
    DisposableEffect(context) {
        // Only broadcasts with the ImportService.IMPORT_MODEL_INTENT action reach the receiver
        // below.
        val intentFilter = IntentFilter(ImportService.IMPORT_MODEL_INTENT)
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Each broadcast replaces the whole state. A missing extra becomes 0, and with a
                // null intent error becomes null while return_id and process become 0, which makes
                // the error check in ImportFile treat it as a nonzero error.
                sendInfo.value = SendingProgressData(
                    error = intent?.getIntExtra("error", 0),
                    return_id = intent?.getIntExtra("activity_id", 0) ?: 0,
                    process = intent?.getIntExtra("process", 0) ?: 0
                )
            }
        }

        // Register the receiver for this app only on every Android version
        ContextCompat.registerReceiver(context, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Unregistering when the screen leaves keeps the receiver from outliving it and writing
        // into state that is no longer shown.
        onDispose {
            context.unregisterReceiver(broadcastReceiver)
        }
    }
}
