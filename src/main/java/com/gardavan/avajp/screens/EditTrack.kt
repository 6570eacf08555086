/*
 * Shows the edit screen for one stored track and lets the user change its title, description,
 * sport, visibility and photos. EditTrack holds every editable value as Compose state, fills it
 * once from the track flow in the view model, and passes the same MutableState objects to
 * EditTrackFields and EditTrackDropdowns, which write user input straight back into them. Saving
 * is left to EditTrackTopBarActions, which receives all of these states. Deleting goes through a
 * confirm dialog that removes the track's JSON file and photo folder, then asks the view model to
 * delete the record and opens the profile. An activityId of zero is what enables adding photos and
 * choosing visibility.
 */
package com.gardavan.avajp.screens

import android.content.res.Configuration
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.MenuAnchorType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.SportData
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.utils.SimpleAlertDialog
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.StorageUtil
import java.io.EOFException
import java.io.File
import kotlin.io.deleteRecursively

/**
 * Edit screen for the track with the given id. openTrack and showActivity receive an id from the
 * save actions, openProfile runs after a delete, and onClick is the back action. All editable
 * values live here as remembered state and are shared by reference with the child composables.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditTrack(
    trackId: Int?,
    mainViewModel: MainViewModel = viewModel(factory = MainViewModel.factory),
    openTrack: (Int) -> Unit,
    showActivity: (Int) -> Unit,
    openProfile: () -> Unit,
    onClick: () -> Unit,
) {
    // A null or zero id means there is no track to edit, so the back action runs and nothing
    // more is composed.
    if(trackId == null || trackId == 0) { onClick(); return }
    // While this flag is true, a progress indicator replaces the add-photo button and the delete
    // button is disabled. The same state object is passed to the top bar actions and to
    // ImageItemsBuilder.
    val uploadImage = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The placeholder TrackItem has a null id, so the copy step below can tell the placeholder
    // apart from the stored track and only clears firstLoad once real data has been collected.
    val trackInfo = mainViewModel.getTrack(trackId!!).collectAsState(initial = TrackItem(null, ""))
    val openDeleteDialog = remember { mutableStateOf(false)}

    // фото
    val selectImageUris = remember { mutableStateOf(StorageUtil.photoList(context, trackId)) }
    // A single launch allows at most 5 images. Results are appended to the current list rather
    // than replacing it, so two picks of 3 images leave 6 entries on top of any stored ones. A
    // cancelled picker returns an empty list and adds nothing.
    val multiPhotoPickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(5)
    ) { uris ->
        selectImageUris.value += uris
    }
    // Only passed on to the top bar actions; nothing else on this screen reads it.
    val savedImages = remember { mutableStateOf(false) }

    // поля трека
    val visibleList = stringArrayResource(R.array.visible)
    val expandedSport = remember { mutableStateOf(false)}
    val expandedVisible = remember { mutableStateOf(false)}
    // Gates the text fields, both dropdowns, the delete button and the top bar actions. The delete
    // confirm clears it while files are being removed and sets it again afterwards.
    val allowEdit = remember { mutableStateOf(true)}
    val sending = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("trackInfo.value.title") }
    val description = remember { mutableStateOf("trackInfo.value.description") }
    // These defaults only apply until the stored track is copied in, because the copy step
    // overwrites sport, visible and activityId.
    val sport = remember { mutableIntStateOf(1) }
    val visible = remember { mutableIntStateOf(0) }
    // Zero enables the add-photo controls, the empty photo placeholder and the visibility
    // dropdown. Any other value hides or disables them.
    val activityId = remember { mutableIntStateOf(0) }
    val firstLoad = remember{ mutableStateOf(true) }
    val deleting = remember { mutableStateOf(false) }

    // настройки
    val dataStoreManager = DataStoreManager(context)
    // The collected settings start as a default SettingsData and are only used by the top bar
    // actions.
    val currentSettings = dataStoreManager.settings.collectAsState(initial = SettingsData())

    // While no delete is in progress and firstLoad is true, the stored track is copied over the
    // local fields. firstLoad is cleared once the stored track (not the initial placeholder) has
    // been copied, so later recompositions keep the user's edits. Setting deleting on confirm
    // also stops this, so the fields are not refilled while the track is being removed.
    if(!deleting.value && firstLoad.value) {
        title.value = trackInfo.value.title
        description.value = trackInfo.value.description
        sport.intValue = trackInfo.value.sport
        visible.intValue = trackInfo.value.visible
        activityId.intValue = trackInfo.value.activityId
        Log.d("file", "activityId: ${activityId.intValue}, ${trackInfo.value.activityId}")
        Log.d("file", "all: ${trackInfo.value}")
        // Example: the first composition sees the placeholder with a null id, copies its values
        // and keeps firstLoad true. When the stored track with id 12 arrives, its values are
        // copied and firstLoad becomes false, so later typing is not overwritten.
        if (trackInfo.value.id != null) firstLoad.value = false
    }
    // The back button and the save actions sit in the top bar. The save actions are shown only
    // while allowEdit is true.
    Scaffold(topBar = {
        TopAppBar(
            title = {
                Text(stringResource(R.string.text_title_edit))
            },
            navigationIcon = {
                TextButton(onClick = { onClick.invoke() }) {
                    Text(stringResource(R.string.text_back))
                }
            },
            actions = {
                if (allowEdit.value) {
                    // Upload or show, then save: the save stores the fields and photos and opens
                    // the track by its trackId.
                    EditTrackTopBarActions(
                        activityId, allowEdit, currentSettings, openProfile, sending, context, trackInfo,
                        showActivity, mainViewModel, title, description, sport, visible, uploadImage,
                        selectImageUris, savedImages, { openTrack(it!!) }, trackId
                    )
                }
            }
        )
    }
    ) {
        // Scaffold padding is applied first so content clears the top bar, then 8dp at the sides.
        // The whole form scrolls vertically.
        Column(
            modifier = Modifier
                .padding(it)
                .padding(horizontal = 8.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // In landscape the text fields and the dropdowns sit side by side, each with weight 1.
            // In portrait they stack with a 10dp gap.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Row() {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    ) {
                        EditTrackFields(
                            title = title,
                            description = description,
                            allowEdit = allowEdit.value
                        )
                    }
                    // The weight and 20dp start padding are passed in as the modifier, so
                    // EditTrackDropdowns takes the right half of the row.
                    EditTrackDropdowns(
                        expandedSport,
                        Sports.getSportListTitle(context),
                        sport,
                        allowEdit,
                        activityId.intValue,
                        expandedVisible,
                        visibleList, visible,
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(start = 20.dp)
                    )
                }
            } else {
                EditTrackFields(
                    title = title,
                    description = description,
                    allowEdit = allowEdit.value
                )
                Spacer(Modifier.height(10.dp))
                // In portrait no sizing modifier is needed, so the dropdown column takes its
                // natural width.
                EditTrackDropdowns(
                    expandedSport,
                    Sports.getSportListTitle(context),
                    sport,
                    allowEdit,
                    activityId.intValue,
                    expandedVisible,
                    visibleList, visible,
                    Modifier
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
            // The photos header shows when photos exist or when activityId is 0. With activityId 7
            // and no photos, neither the header nor the placeholder below is drawn, so the photo
            // section disappears.
            if (selectImageUris.value.isNotEmpty() || activityId.intValue == 0) {
                Row(
                    modifier =  Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = stringResource(R.string.text_photos),
                        style = MaterialTheme.typography.titleLarge
                    )
                    // The indicator is shown for the whole time uploadImage is true, so the user
                    // cannot start another pick while an upload is running.
                    if (uploadImage.value) {
                        CircularProgressIndicator()
                    } else {
                        // This branch only runs when uploadImage is false, so the button is in
                        // effect enabled by activityId being 0 alone.
                        TextButton(
                            enabled = !uploadImage.value && activityId.intValue == 0,
                            onClick = {
                                multiPhotoPickLauncher.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly
                                    )
                                )
                            }) {
                            Text(stringResource(R.string.text_add_photo))
                        }
                    }
                }
            }
            if (selectImageUris.value.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                ) {
                    // ImageItemsBuilder returns a function of the LazyRow scope. Calling it with
                    // this adds the photo items to the row.
                    ImageItemsBuilder(selectImageUris, uploadImage)(this)
                }
            } else {
                // шаблоны для фото
                val stroke = Stroke(
                    width = 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                )
                // The colour is read here because MaterialTheme is only readable in composable
                // code, and the drawBehind lambda is not composable.
                val colorStroke = MaterialTheme.colorScheme.onBackground
                // The dashed placeholder is tappable and opens the same picker as the header
                // button. It appears only when there are no photos and activityId is 0.
                if (activityId.intValue == 0) {
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(150.dp)
                            .background(MaterialTheme.colorScheme.surfaceContainerLow)
                            .clickable {
                                multiPhotoPickLauncher.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly
                                    )
                                )
                            }
                            .drawBehind {
                                drawRoundRect(
                                    color = colorStroke,
                                    style = stroke
                                )
                            }
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                painter = painterResource(R.drawable.baseline_photo_24),
                                contentDescription = stringResource(R.string.button_photo_add),
                                modifier = Modifier.padding(20.dp)
                            )
                            Text(text = stringResource(R.string.text_add_photo))
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Deleting is blocked while an upload runs or while editing is turned off, for example
            // during an ongoing delete.
            OutlinedButton(
                enabled = !uploadImage.value && allowEdit.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    openDeleteDialog.value = true
                }) {
                Text(stringResource(R.string.button_delete_record))
            }
        }
    }
    // Confirming sets deleting first, so the copy step stops refilling fields, then removes the
    // files, restores allowEdit, deletes the record through the view model, closes the dialog and
    // opens the profile.
    if (openDeleteDialog.value) {
        SimpleAlertDialog(
            onDismiss = { openDeleteDialog.value = false },
            onConfirm = {
                deleting.value = true
                allowEdit.value = false
                // удаляем файлы
                // трек
                try {
                    // The track file is named after the track's startTime with a .json extension,
                    // inside the app's files directory.
                    File(context.filesDir, "${trackInfo.value.startTime}.json").delete()
                } catch (e: EOFException) {
                    // The toast message comes from resources and only shows if the catch block is
                    // entered.
                    Toast.makeText(context, context.resources.getString(R.string.error_delete_track), Toast.LENGTH_SHORT).show()
                    Log.d("my", "File track ${trackInfo.value.toString()}.json not delete")
                }
                // фото
                try {
                    // The photo folder path is built from the track id, which must be non-null
                    // here, so this relies on the stored track having been loaded. The folder and
                    // everything in it are removed.
                    File(StorageUtil.photoPath(context, trackInfo.value.id!!)).deleteRecursively()
                } catch (e: EOFException) {
                    // A failure to remove photos is reported to the user, but the record delete
                    // below still goes ahead.
                    Toast.makeText(context, context.resources.getString(R.string.error_delete_photo), Toast.LENGTH_SHORT).show()
                    Log.d("my", "Photo path not delete")
                }
                allowEdit.value = true
                mainViewModel.deleteTrack(trackInfo.value)
                openDeleteDialog.value = false
                openProfile.invoke()
            },
            title = stringResource(R.string.confirm_delete),
            text = stringResource(R.string.delete_text),
            icon = Icons.Default.Warning
        )
    }
}

/**
 * Dropdowns for sport and visibility. The sport menu stores the chosen sport id and the visibility
 * menu the chosen index, not the text, in the given state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditTrackDropdowns(
    expanded: MutableState<Boolean>,
    items: ArrayList<SportData>,
    sport: MutableState<Int>,
    allowEdit: MutableState<Boolean>,
    activityId: Int,
    expandedVisible: MutableState<Boolean>,
    visibleList: Array<String>,
    visible: MutableState<Int>,
    modifier: Modifier
) {
    // The caller's modifier sizes the whole column, which holds the sport menu and, when
    // activityId is 0, the visibility menu.
    Column(modifier = modifier) {
        // вид спорта
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = { expanded.value = !expanded.value },
        ) {
            // Shows the title of the sport whose sportId equals the stored value, or an empty
            // field if no sport in the list matches it. The field is read-only, so it can only
            // change through the menu.
            OutlinedTextField(
                value = items.find { it.sportId == sport.value }?.title ?: "",
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor(type = MenuAnchorType.PrimaryEditable, enabled = true)
                    .fillMaxWidth(),
                enabled = allowEdit.value,
                readOnly = true,
                label = { Text(stringResource(R.string.text_sport)) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                shape = CircleShape
            )
            // Tapping outside the menu closes it without changing the sport.
            ExposedDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                // Each item writes the sport's id, not its position, so the list order can differ
                // from the ids without breaking the lookup above.
                items.forEachIndexed { index, i ->
                    DropdownMenuItem(
                        text = { Text(i.title) },
                        onClick = {
                            sport.value = i.sportId
                            expanded.value = false
                        }
                    )
                }
            }
        }
        //видимость
        if (activityId == 0) {
            // Visibility can only be chosen when activityId is 0. Otherwise the stored visible
            // value is kept unchanged.
            Spacer(modifier = Modifier.height(10.dp))
            ExposedDropdownMenuBox(
                expanded = expandedVisible.value,
                onExpandedChange = { expandedVisible.value = !expandedVisible.value },
            ) {
                // The field text is looked up by index, so a visible value outside visibleList
                // would throw here.
                OutlinedTextField(
                    value = visibleList[visible.value],
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor(type = MenuAnchorType.PrimaryEditable, enabled = allowEdit.value)
                        .fillMaxWidth(),
                    enabled = allowEdit.value,
                    readOnly = true,
                    label = { Text(stringResource(R.string.text_visible)) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedVisible.value) },
                    shape = CircleShape
                )
                // The visibility menu gets full width and 10dp padding, unlike the sport menu,
                // which keeps the default size.
                ExposedDropdownMenu(
                    expanded = expandedVisible.value,
                    onDismissRequest = { expandedVisible.value = false },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp),
                ) {
                    // Picking an item stores its position in visibleList, which is the same index
                    // used to show the field text above.
                    visibleList.forEachIndexed { index, i ->
                        DropdownMenuItem(
                            text = { Text(i) },
                            onClick = {
                                visible.value = index
                                expandedVisible.value = false
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Title and description inputs that write each keystroke straight into the given states. The
 * allowEdit flag disables both fields at once.
 */
@Composable
fun EditTrackFields(
    title: MutableState<String>,
    description: MutableState<String>,
    allowEdit: Boolean
) {
    // The title is a single pill-shaped field, and sentence capitalization is requested from the
    // keyboard.
    OutlinedTextField(
        value = title.value,
        onValueChange = { title.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = allowEdit,
        label = { Text(stringResource(R.string.text_title)) },
        placeholder = { Text(stringResource(R.string.hint_title)) },
        shape = CircleShape,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
    )
    Spacer(modifier = Modifier.height(10.dp))
    // The description shows at least 2 and at most 4 lines, and scrolls inside the field when the
    // text is longer.
    OutlinedTextField(
        value = description.value,
        onValueChange = { description.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = allowEdit,
        label = { Text(stringResource(R.string.text_description)) },
        placeholder = { Text(stringResource(R.string.hint_description)) },
        maxLines = 4,
        minLines = 2,
        shape = RoundedCornerShape(18.dp),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
    )
}
