/*
 * Shows a Compose screen for editing one existing activity. It asks MainViewModel to load the
 * activity and the equipment list, copies the loaded values into local form state once, and lets
 * the user change title, description, sport, access and equipment, add photos through the system
 * picker, and delete photos or the whole activity. All loading, saving and deleting go through the
 * view model. On each recomposition the screen reads the view model's state values (progressBar,
 * endProgress, loadingResponse, deletePhotoState, deletedResult) to choose between a spinner, an
 * error box and the form, and to show toasts. The local flags enableSave and uploadImage block
 * saving and deleting while a save result or a photo upload is pending, and the activity's type
 * decides whether the sport and equipment menus appear.
 */
package com.gardavan.avajp.screens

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.SimpleAlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * activityId selects the activity to load, save and delete. onClick serves both the back arrow and
 * the retry button, and openMain is called once the activity has been deleted. The opt-in covers
 * the experimental Material3 TopAppBar and ExposedDropdownMenuBox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditActivity(
    activityId: Int?,
    viewModel: MainViewModel = viewModel(factory = MainViewModel.factory),
    openMain: () -> Unit,
    onClick: () -> Unit
) {

    // A null id makes the screen call onClick right away, but composition still goes on below.
    // Only the load effect checks activityId again, so the form shows whatever oneActivityData
    // already holds.
    if (activityId == null) {
        Log.e("my", "ActivityId == null")
        onClick()
    }
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // Form state survives recomposition through remember and is filled from the loaded activity by
    // the block further down.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Sport id of the form, where 0 means none chosen. For type 2 activities it is forced to -1,
    // which is sent as 0 on save.
    var sport by remember { mutableIntStateOf(0) }
    // Position in visibleList, also sent as the access value on save.
    var visible by remember { mutableIntStateOf(0) }
    // Id of the chosen equipment, where 0 means none; that blocks saving for types below 2.
    var equipmentId by remember { mutableIntStateOf(0) }
    var equipmentName by remember { mutableStateOf("") }
    var expandedSport by remember { mutableStateOf(false) }
    var expandedAccess by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showEquipmentDialog by remember { mutableStateOf(false) }
    var showPhotoDeleteDialog by remember { mutableStateOf(false) }
    // Photo picked for deletion while its confirm dialog is open; both values go back to 0 when
    // the dialog closes either way.
    var deletePhotoId by remember { mutableIntStateOf(0) }
    var deletePhotoIndex by remember { mutableIntStateOf(0) }
    // Read here because stringArrayResource is a composable call. The access field indexes it with
    // visible, so every access value must be a valid position in this array.
    val visibleList = stringArrayResource(R.array.visible)

    // Fields are filled from the loaded activity only once
    var firstLoad by remember {mutableStateOf(true)}
    // False from the moment a save is sent until its result toast has been shown. While false, the
    // save icon ignores taps and the delete button is disabled.
    var enableSave by remember {mutableStateOf(true)}
    // True while picked photos are uploading; only the deletePhotoState checks below clear it.
    var uploadImage by remember { mutableStateOf(false) }

    // Upload coroutines run on the IO dispatcher, one per picked image, so several uploads can run
    // at the same time.
    val scope = CoroutineScope(Dispatchers.IO)

    // A constant key makes this effect run once when the screen enters composition, not on each
    // recomposition. It loads the activity and the equipment list that the equipment menu filters.
    LaunchedEffect(null) {
        if (activityId != null) {
            viewModel.getActivity(activityId)
            viewModel.getEquipments(null)
        }
    }
    // Waits until the view model reports the load as finished, then copies the activity into the
    // form. After firstLoad turns false, later recompositions never overwrite the user's edits.
    if (firstLoad&&viewModel.endProgress.value){
        val activity = viewModel.oneActivityData.value
        title = activity.title
        // Stored descriptions carry line breaks as <br /> tags, which are turned into newlines for
        // the text field. The save call sends the text with newlines as typed.
        description = activity.description.replace("<br />", "\n")
        sport = if (activity.sport == 0) {0} else {activity.sport}
        visible = activity.access
        equipmentId = activity.equipment_id

        // An equipment id of 0 shows the placeholder text instead of the stored name.
        equipmentName = if (equipmentId == 0) {stringResource(R.string.equipment_no_selected)}
        else activity.equipment_name.toString()

        firstLoad = false
    }

    // The picker allows at most 5 images per pick, and each returned URI is uploaded in its own
    // coroutine through uploadPhotoAndSend. uploadImage is set before any upload starts, so saving
    // and deleting lock at once.
    val multiPhotoPickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(5)) { photos ->
        uploadImage = true
        for (uri in photos) {
            scope.launch {
                uploadPhotoAndSend(uri, context, viewModel, activityId)
            }
        }
    }

    // stringResource is a composable call and cannot run inside the save click handler, so the
    // title error text is read here during composition.
    val errorLength = stringResource(R.string.error_title_length)

    // deletePhotoState is read on each recomposition. Once it reports a finished request,
    // uploadImage is cleared whether the request failed or not.
    val deleteState =  viewModel.deletePhotoState.value
    if (!deleteState.isLoading && deleteState.endReached && deleteState.error != 0) {
        // Shown once for each finished state, not again on later recompositions.
        LaunchedEffect(deleteState) {
            // A non-zero error is a string resource id. The effect is keyed on the state object,
            // so the toast shows once per distinct finished state.
            Toast.makeText(context, context.resources.getString(deleteState.error), Toast.LENGTH_SHORT).show()
        }
        uploadImage = false
    }
    else if (!deleteState.isLoading && deleteState.endReached && deleteState.error == 0) {
        // On success only the current photo count is logged, and the flag is cleared.
        Log.d("my", "Photo size: "+ viewModel.oneActivityData.value.photos.size)
        uploadImage = false
    }

    when {
        // The when picks one screen state in order. A running request shows only a spinner, a
        // finished request with a non-zero loadingResponse shows the error, and every other case
        // shows the form.
        viewModel.progressBar.value -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }

        //Возвращает ошибку
        !viewModel.progressBar.value && viewModel.endProgress.value && (viewModel.loadingResponse.intValue != 0) -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A non-zero loadingResponse holds a string resource id, so it is resolved
                    // directly into the message.
                    ErrorBox(stringResource(viewModel.loadingResponse.intValue))
                    // Retry calls onClick, the same callback as the back arrow, and does not
                    // reload anything here.
                    Button(
                        onClick = { onClick() }
                    ) { Text(text = stringResource(R.string.text_retry)) }
                }
            }
        }
        //Возвращает данные
        else -> {
            // enableSave being false here means a save was sent and the screen is back on the form
            // branch. A loadingResponse of 0 is reported as saved, and any other value as the text
            // it names. Resetting the flag keeps the toast from repeating on later recompositions.
            if (!enableSave) {
                if (viewModel.loadingResponse.intValue == 0) {
                    Toast.makeText(context, context.resources.getString(R.string.text_saved), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, context.resources.getString(viewModel.loadingResponse.intValue), Toast.LENGTH_SHORT).show()
                }
                enableSave = true
            }

            // The top bar holds the back and save actions, and the form below scrolls vertically
            // as one column.
            Scaffold (
                topBar = {
                    TopAppBar(
                        title = { Text(stringResource(R.string.text_edit_record)) },
                        navigationIcon = {
                            IconButton(
                                onClick = { onClick() },
                            ) {Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Go Back")}
                        },
                        actions = {
                            IconButton(
                                onClick = {
                                    if (enableSave) {
                                        // Checks run in this order, and only the first failing one
                                        // shows a toast. For example, a type 1 activity with no
                                        // equipment and an empty title reports the missing
                                        // equipment first. The save is sent only when every check
                                        // passes.
                                        when {
                                            viewModel.oneActivityData.value.type <2 && equipmentId ==0 -> Toast.makeText(context, context.resources.getString(R.string.text_equipment_nosave), Toast.LENGTH_SHORT).show()
                                            // Even with an id chosen, types below 2 cannot be
                                            // saved while the loaded equipment list is empty.
                                            viewModel.oneActivityData.value.type <2 && viewModel.getEquipmentState.value.data.isEmpty() -> Toast.makeText(context, context.resources.getString(R.string.text_equipment_nosave_empty), Toast.LENGTH_SHORT).show()
                                            // Saving is refused while photo uploads run, and two
                                            // checks later also when the loaded activity has no
                                            // photos at all.
                                            uploadImage -> Toast.makeText(context, context.resources.getString(R.string.photo_uploading), Toast.LENGTH_SHORT).show()
                                            description.isEmpty() -> Toast.makeText(context, context.resources.getString(R.string.text_description_empty), Toast.LENGTH_SHORT).show()
                                            title.isEmpty() -> Toast.makeText(context, errorLength, Toast.LENGTH_SHORT).show()
                                            viewModel.oneActivityData.value.photos.isEmpty() -> Toast.makeText(context, context.resources.getString(R.string.text_photo_empty), Toast.LENGTH_SHORT).show()
                                            // Access position 0 needs a sport, and for types other
                                            // than 2 sport 0 means none chosen.
                                            visible == 0 && sport == 0 && viewModel.oneActivityData.value.type !=2 -> Toast.makeText(context, context.resources.getString(R.string.text_sport_empty), Toast.LENGTH_SHORT).show()
                                            // For type 2 the form sets sport to -1 on every
                                            // composition, so with access position 0 this case
                                            // always stops the save.
                                            visible == 0 && sport == -1 && viewModel.oneActivityData.value.type ==2 -> Toast.makeText(context, context.resources.getString(R.string.text_sport_empty), Toast.LENGTH_SHORT).show()
                                            // The loaded activity must carry the same id as
                                            // activityId, so edits are never sent for another
                                            // activity.
                                            viewModel.oneActivityData.value.activity_id != activityId -> Toast.makeText(context, context.resources.getString(R.string.text_equipment_nosave_empty), Toast.LENGTH_SHORT).show()
                                            else -> {
                                                // The -1 that marks type 2 is sent as 0. The type is
                                                // copied from the loaded activity because the form
                                                // cannot change it.
                                                viewModel.saveActivity(ActivityData(
                                                    title = title,
                                                    description = description,
                                                    sport = if (sport == -1) {0} else {sport},
                                                    access = visible,
                                                    activity_id = activityId!!,
                                                    type = viewModel.oneActivityData.value.type,
                                                    equipment_id = equipmentId
                                                ))
                                                // Blocks a second save until the result toast at the
                                                // top of the form branch resets the flag.
                                                enableSave = false
                                            }
                                        }
                                    }
                                },
                            ) {Icon(imageVector = Icons.Default.Save, contentDescription = stringResource(R.string.button_save),
                                tint = if (!enableSave || uploadImage) {MaterialTheme.colorScheme.inversePrimary}
                                else {MaterialTheme.colorScheme.onSurface})}
                        }
                    ) }

            ) { innerPadding ->

                Column(
                    modifier = Modifier.padding(innerPadding)
                        .fillMaxSize()
                        .padding(horizontal = 10.dp)
                        .verticalScroll(scrollState)
                ) {

                    // Title field; an empty title blocks saving with the errorLength text.
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.text_activity_title)) },
                        placeholder = { Text(stringResource(R.string.text_activity_title_hint)) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        shape = CircleShape
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // The description grows from 2 to 4 visible lines and scrolls beyond that;
                    // empty text blocks saving.
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.text_activity_description)) },
                        placeholder = { Text(stringResource(R.string.text_activity_description_hint)) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        maxLines = 4,
                        minLines = 2,
                        shape = RoundedCornerShape(18.dp),
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // Type 2 activities get no sport menu. Instead, the else branch sets sport to
                    // -1 on each composition, and the save checks and save call treat that value
                    // specially.
                    if (viewModel.oneActivityData.value.type != 2) {

                        ExposedDropdownMenuBox(
                            expanded = expandedSport,
                            onExpandedChange = { expandedSport = !expandedSport },
                        ) {
                            val sportList = stringArrayResource(R.array.sport_list)

                            // Sport ids and list positions differ for a few entries. The label
                            // shows position 7 for sport 9, 8 for sport 7, 10 for sport 8 and 14
                            // for sport 10; any other id is its own position, e.g. sport 3 shows
                            // sportList[3].
                            TextField(
                                value = sportList[(
                                        when (val a = sport) {
                                            9 -> 7
                                            7 -> 8
                                            8 -> 10
                                            10 -> 14
                                            else -> a
                                        }
                                        )],
                                onValueChange = { },
                                label = { Text(stringResource(id = R.string.text_activity_sport)) },
                                readOnly = true,
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedSport) },
                                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
                                shape = RoundedCornerShape(50)
                            )

                            ExposedDropdownMenu(
                                expanded = expandedSport,
                                onDismissRequest = { expandedSport = false },
                            ) {
                                // Positions 7, 8 and 9 are never listed, so they cannot be picked
                                // even though the label mapping can show them. Positions above 14,
                                // if the array has any, are listed, but tapping them changes
                                // nothing.
                                sportList.forEachIndexed { index, listItem ->
                                    if (index != 7 && index != 8 && index != 9) {
                                        DropdownMenuItem(
                                            text = { Text(listItem) },
                                            onClick = {
                                                when (index) {
                                                    // Position 0 clears the sport and puts the
                                                    // placeholder back into the equipment field.
                                                    0 -> {
                                                        sport = 0
                                                        expandedSport = false
                                                        equipmentName = context.getString(R.string.equipment_no_selected)
                                                    }
                                                    in 1..14 -> {
                                                        // The position goes back to its sport id, the reverse of the label above
                                                        sport = when (index) { 7 -> 9; 8 -> 7; 10 -> 8; 14 -> 10; else -> index }
                                                        expandedSport = false
                                                        // Equipment belongs to a sport, so a sport different
                                                        // from the loaded one drops the chosen equipment.
                                                        // Going back to the loaded sport keeps whatever
                                                        // equipment is set.
                                                        if (sport != viewModel.oneActivityData.value.sport) {
                                                            equipmentName = context.getString(R.string.equipment_no_selected)
                                                            equipmentId = 0
                                                        }
                                                    }

                                                    else -> {}
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    else {sport = -1}

                    // Access menu; the tapped position is stored directly as the access value.
                    ExposedDropdownMenuBox(
                        expanded = expandedAccess,
                        onExpandedChange = { expandedAccess = !expandedAccess },
                    ) {
                        TextField(
                            value = visibleList[visible],
                            onValueChange = { },
                            label = { Text(stringResource(id = R.string.text_activity_access)) },
                            readOnly = true,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedAccess) },
                            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
                            shape = RoundedCornerShape(50)
                        )
                        ExposedDropdownMenu(
                            expanded = expandedAccess,
                            onDismissRequest = { expandedAccess = false },
                        ) {
                            visibleList.forEachIndexed { index, listItem ->
                                DropdownMenuItem(
                                    text = { Text(listItem) },
                                    onClick = {
                                        visible = index
                                        expandedAccess = false
                                    }
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // Only types below 2 have equipment. The menu's open state is kept in
                    // showEquipmentDialog.
                    if (viewModel.oneActivityData.value.type < 2) {
                        ExposedDropdownMenuBox(
                            expanded = showEquipmentDialog,
                            onExpandedChange = { showEquipmentDialog = !showEquipmentDialog},
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            TextField(
                                value = equipmentName,
                                onValueChange = {},
                                label = { Text(stringResource(id = R.string.text_activity_equipment)) },
                                readOnly = true,
                                trailingIcon = {ExposedDropdownMenuDefaults.TrailingIcon(expanded = showEquipmentDialog)},
                                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
                                shape = RoundedCornerShape(50)
                            )
                            // While the loaded sport is still selected, all equipment is offered;
                            // after a sport change, only items of that sport are. Example: loaded
                            // sport 3 changed to 5 lists only equipment whose sport is 5.
                            val equipmentEdit = (if (sport !=viewModel.oneActivityData.value.sport ) {viewModel.getEquipmentState.value.data.filter { x -> x.sport == sport }}
                            else {viewModel.getEquipmentState.value.data})
                            Log.d ("my", "model.getEquipmentState.value.data: ${viewModel.getEquipmentState.value.data}")
                            Log.d ("my", "equipmentEdit: $equipmentEdit")
                            ExposedDropdownMenu(
                                expanded = showEquipmentDialog,
                                onDismissRequest = { showEquipmentDialog = false },
                            ) {
                                // With sport 0 the menu opens empty. With a sport but nothing to
                                // offer, it shows one item that only closes the menu.
                                if (sport != 0 && equipmentEdit?.isNotEmpty() == true)
                                    // Choosing an item also sets sport to that item's sport, which
                                    // can change the sport when the unfiltered list is shown.
                                    equipmentEdit.forEach { listItem ->
                                        DropdownMenuItem(
                                            text = { Text(listItem.name) },
                                            onClick = {
                                                equipmentId = listItem.equipment_id
                                                equipmentName = listItem.name
                                                showEquipmentDialog = false
                                                sport = listItem.sport
                                            }
                                        )
                                    }
                                else if (sport!=0) DropdownMenuItem(
                                    text = { Text(stringResource(R.string.equipment_no_empty)) },
                                    onClick = { showEquipmentDialog = false }
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                    }

                    Row (
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ){
                        Text(stringResource(id = R.string.text_photos), style = MaterialTheme.typography.titleLarge)
                        // While uploads run, the add button is replaced by a spinner.
                        if (uploadImage)
                            CircularProgressIndicator()
                        else {
                            TextButton(
                                onClick = { multiPhotoPickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))},
                                enabled = !uploadImage
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.baseline_photo_24),
                                    contentDescription = stringResource(R.string.button_photo_add)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(text = stringResource(R.string.button_photo_add))
                            }
                        }
                    }

                    // Photos come from the view model's loaded activity, not from local state, so
                    // uploads and deletions appear once the view model updates it.
                    if (viewModel.oneActivityData.value.photos.isNotEmpty()) {
                        LazyRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(150.dp),
                            horizontalArrangement = Arrangement.SpaceAround
                        ) {
                            // Tapping a photo stores its id and its list position, then opens the
                            // confirm dialog. indexOf returns the first equal element.
                            items(viewModel.oneActivityData.value.photos) {
                                Card (
                                    modifier = Modifier.padding(5.dp),
                                    onClick = {
                                        showPhotoDeleteDialog = true
                                        deletePhotoId = it.photo_id
                                        deletePhotoIndex = viewModel.oneActivityData.value.photos.indexOf(it)
                                    }
                                ) {
                                    // The image URL is built from BASE_URL, the athlete id, the
                                    // activity id and the photo name with an s_ prefix.
                                    AsyncImage(
                                        model = ImageRequest.Builder(LocalContext.current)
                                            .data("${RetrofitHelper.BASE_URL}img/photos/${viewModel.oneActivityData.value.athlete_id}/${viewModel.oneActivityData.value.activity_id}/s_${it.name}")
                                            .crossfade(true)
                                            .build(),
                                        contentDescription = "",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier
                                            .height(150.dp)
                                            .width(125.dp),
                                    )
                                }
                            }
                        }
                    }
                    else {
                        // Without photos, a dashed frame of 2-pixel lines, 10 pixels drawn and 10
                        // skipped, fills the row. Tapping anywhere in it opens the same picker.
                        val stroke = Stroke(
                            width = 2f,
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(10f, 10f), 0f)
                        )
                        // The theme colour is read in composition because the drawBehind lambda is
                        // not a composable scope.
                        val borderColor = MaterialTheme.colorScheme.onBackground
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(150.dp)
                                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                                .clickable {
                                    multiPhotoPickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                }
                                .drawBehind {
                                    drawRect(color = borderColor, style = stroke)
                                }, contentAlignment = Alignment.Center
                        ) {
                            Column (horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    painter = painterResource(R.drawable.baseline_photo_24),
                                    contentDescription = stringResource(R.string.button_photo_add),
                                    modifier = Modifier.padding(20.dp)
                                )
                                Text(stringResource(R.string.text_add_photo))
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(25.dp))

                    // The click is ignored while a request is running, and the button is disabled
                    // during uploads and while a save result is pending.
                    OutlinedButton(
                        onClick = {
                            if (!viewModel.progressBar.value) {
                                showDeleteDialog = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uploadImage && enableSave
                    ) {
                        // Once the view model reports the activity deleted, a toast is shown and
                        // the screen hands over to openMain, once and not on each recomposition.
                        if (viewModel.deletedResult.intValue == 0) {
                            LaunchedEffect(viewModel.deletedResult.intValue) {
                                Toast.makeText(context, context.resources.getString(R.string.text_deleted), Toast.LENGTH_SHORT).show()
                                openMain()
                            }
                        }
                        Text(stringResource(R.string.button_delete), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    // Both dialogs are composed after the when, so they appear over whichever screen state is
    // showing. Confirming here only asks the view model to delete; navigation waits for
    // deletedResult.
    if (showDeleteDialog) {
        SimpleAlertDialog(
            onDismiss = {showDeleteDialog = false},
            onConfirm = {
                viewModel.deleteActivity(activityId!!)
                showDeleteDialog = false
            },
            title = stringResource(R.string.confirm_delete),
            text = stringResource(R.string.confirm_delete_activity),
            icon = Icons.Default.Warning
        )
    }

    // Confirming passes the stored photo id and list position to the view model, and either button
    // resets both values to 0.
    if (showPhotoDeleteDialog) {
        SimpleAlertDialog(
            onDismiss = {
                showPhotoDeleteDialog = false
                deletePhotoId = 0
                deletePhotoIndex = 0
                        },
            onConfirm = {
                viewModel.deletePhoto(deletePhotoId, deletePhotoIndex)
                deletePhotoId = 0
                deletePhotoIndex = 0
                showPhotoDeleteDialog = false
            },
            title = stringResource(R.string.confirm_title),
            text = stringResource(R.string.confirm_delete_photo),
            icon = Icons.Default.Warning
        )
    }
}
