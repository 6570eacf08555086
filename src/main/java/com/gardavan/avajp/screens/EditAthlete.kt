/*
 * Shows a form for editing the athlete whose id is in the stored settings, and sends the edits
 * back through MainViewModel. Once settings give a non-zero athlete id, the screen asks the view
 * model for the full record. When getAthleteState reports endReached, it copies the record once
 * into local states, and the portrait and landscape layouts both read and write those states. The
 * save action builds an AthleteData from them. Avatar changes go from a chooser dialog to the
 * camera or gallery, then the cropper, a file in filesDir and sendAvatar, and updateAvatarState
 * reports the result. A bottom sheet picks a location from a built-in list, a text search or a
 * device-position search, and writes both its label and its id back into the form.
 */
package com.gardavan.avajp.screens

import android.Manifest
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SearchBar
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.LocationData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.ShowDatePicker
import com.gardavan.avajp.utils.UploadImageAlertDialog
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mobileservices.location.LocationServices

/**
 * Takes the view model from its factory by default. onClick is called only from the back arrow in
 * the top bar, so leaving the screen is up to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun EditAthlete(
    viewModel: MainViewModel = viewModel(factory = MainViewModel.factory),
    onClick: () -> Unit
){
    // An empty first name also acts as the "not loaded yet" signal in the fetch condition below,
    // next to loadPending.
    val firstname = remember { mutableStateOf("") }
    val lastname = remember { mutableStateOf("") }
    // Shown in the birthday picker only until the loaded record overwrites it.
    val birthday = remember { mutableStateOf("1980-01-01") }
    val location = remember { mutableStateOf("") }
    // Holds 0 until a loaded record or a pick from the location sheet sets it. It is sent as
    // location_id on save.
    val locationId = remember { mutableIntStateOf(0) }
    val about = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // An integer gender value, passed with the genders string array to RegistrationGenderField in
    // both layouts.
    val gender = remember { mutableIntStateOf(0) }
    val allowSubscribe = remember { mutableStateOf(false) }
    val allowNotification = remember { mutableStateOf(false) }
    // One expanded flag serves both dropdown boxes, because only one of the two layouts is
    // composed at a time.
    val expanded = remember { mutableStateOf(false) }
    // Stays false until the loaded record has been copied in, so the text fields stay disabled
    // while they are still empty. The switches do not read this flag.
    val allowEdit = remember { mutableStateOf(false) }
    // Stays true until the record is copied. It gates the fetch request and also the copy, so
    // later recompositions never overwrite what the user has typed.
    val loadPending = remember { mutableStateOf(true) }
    val genders = stringArrayResource(id = R.array.genders)
    // Overwritten on every composition from the name fields and the loading flag. Its starting
    // value matters only until that first assignment.
    val enableSave = remember { mutableStateOf(true) }

    // Text typed in the location search bar. The clear icons empty it, and onSearch sends it to
    // getLocations.
    val searchString = remember { mutableStateOf("") }
    // Changed through the search bar's onActiveChange and set back to false after each search. It
    // picks the trailing icon and hides the help text.
    val searchActive = remember { mutableStateOf(false) }
    val showLocationsPanel = remember { mutableStateOf(false) }

    // Set by a tap on the avatar or its camera button. Each choice in the dialog and its dismissal
    // set it back to false.
    val openImageChooser = remember { mutableStateOf(false) }

    // skipPartiallyExpanded makes the location sheet open straight to full height, with no
    // half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    // Passed only to saveAvatarVersion, after an avatar upload or a profile save.
    val manager = DataStoreManager(context)
    val scrollState = rememberScrollState()

    // Collected with SettingsData() as the initial value, so the first frames can see default
    // settings before the stored ones arrive. The fetch below waits for a non-zero athleteId.
    val settings = viewModel.allSettings.collectAsState(SettingsData())
    // remember builds this once, from the settings of the first composition. For example,
    // athleteId 57 with avatarVersion 3 gives BASE_URL + "img/userpic/57/64.webp?v=3". Later code
    // swaps in a new v value, which hands AsyncImage a different model string, so a new image is
    // loaded.
    val avatarURL = remember {
        mutableStateOf("${RetrofitHelper.BASE_URL}img/userpic/${settings.value.athleteId}/64.webp?v=${settings.value.avatarVersion}")
    }

    // The call sits in the composable body, not in an effect. It repeats on each recomposition
    // while all three conditions hold, and stops once loadPending is cleared or a first name is
    // present.
    if (settings.value.athleteId != 0 && loadPending.value && firstname.value == "") {
        Log.d("my", "GET DATA")
        viewModel.getFullAthlete(settings.value.athleteId)
    }

    // Runs once, when the request has finished. Setting loadPending to false inside this block
    // keeps it from running again on later recompositions.
    if (loadPending.value && viewModel.getAthleteState.value.endReached) {
        firstname.value = viewModel.getAthleteState.value.data.firstname
        lastname.value = viewModel.getAthleteState.value.data.lastname
        allowSubscribe.value = viewModel.getAthleteState.value.data.allow_subscribe
        gender.intValue = viewModel.getAthleteState.value.data.gender
        birthday.value = viewModel.getAthleteState.value.data.birthday
        location.value = viewModel.getAthleteState.value.data.location
        locationId.intValue = viewModel.getAthleteState.value.data.location_id
        allowNotification.value = viewModel.getAthleteState.value.data.newsletter
        email.value = viewModel.getAthleteState.value.data.email
        // Cleared here, inside the same block that fills the fields, so the whole record is
        // applied in a single pass.
        loadPending.value = false

        // The server stores line breaks as HTML tags, which are turned back into newlines for the
        // plain text field. For example "Hi<br />there" becomes "Hi\nthere".
        about.value = viewModel.getAthleteState.value.data.about.replace("<br />", "\n").replace("<br>", "\n")
        // Uses the record's date_modify as the cache-busting v value, which replaces the
        // settings-based URL built at first composition.
        avatarURL.value = "${RetrofitHelper.BASE_URL}img/userpic/${viewModel.getAthleteState.value.data.athlete_id}/64.webp?v=${viewModel.getAthleteState.value.data.date_modify}"
        // Unlocks the text fields only after they hold loaded values.
        allowEdit.value = true
    }
    // Saving needs both names and no load in progress. For example, first name "Ann" with an empty
    // last name gives false, and the save icon is hidden.
    enableSave.value = firstname.value != "" && lastname.value != "" && !viewModel.getAthleteState.value.isLoading
    Log.d("my","Avatar " + avatarURL.value + " " +viewModel.updateAvatarState.value.version)

    // An upload counts as successful when it is not loading, endReached is set and error is 0.
    // These stay true across recompositions, so the LaunchedEffect below has a fixed key and fires
    // only when this branch enters composition, not on every frame.
    if (!viewModel.updateAvatarState.value.isLoading && viewModel.updateAvatarState.value.endReached && viewModel.updateAvatarState.value.error == 0){
        // Points the avatar at the server copy, using the version the upload returned, in place of
        // the local crop preview.
        avatarURL.value = "${RetrofitHelper.BASE_URL}img/userpic/${viewModel.getAthleteState.value.data.athlete_id}/64.webp?v=${viewModel.updateAvatarState.value.version}"
        Log.d("my","Update " + avatarURL.value + " " + viewModel.updateAvatarState.value.version)
        // stringResource can only be read in composable scope, so the text is resolved here,
        // before the effect that shows it.
        val txt = stringResource(id = R.string.text_saved)
        val scope = CoroutineScope(Dispatchers.IO)
        LaunchedEffect(null ){
            Toast.makeText(context,txt, Toast.LENGTH_SHORT).show()
            scope.launch {
                // Runs on the IO dispatcher with the store manager, view model and context, after
                // the toast is shown.
                saveAvatarVersion(manager,viewModel,context)
            }
        }
    }

    // Receives the cropper's result from both sources, gallery and camera. On success it copies
    // the cropped content into a new AVA_<current millis>.jpg in filesDir and uploads that file.
    // On failure it only logs.
    val imageCropLauncher = rememberLauncherForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            Log.d("my", "Success " + result.uriContent)
            val fileName = "AVA_${System.currentTimeMillis()}.jpg"
            val file = File(context.filesDir, fileName)
            try {
                // use closes the input stream after reading. An exception here, including a null
                // uriContent, goes to the catch below, and the preview and upload are skipped.
                val bytes = context.contentResolver.openInputStream(result.uriContent!!).use { it?.readBytes() }
                if (bytes != null) {
                    file.writeBytes(bytes)
                    Log.d("my", "Suss")
                }
                // Shows the cropped content URI at once as a local preview. The success block
                // above replaces it with the server URL when the upload reports back.
                avatarURL.value = result.uriContent.toString()
                // The upload result arrives through updateAvatarState, which the success check
                // near the top of the screen watches.
                viewModel.sendAvatar(Uri.fromFile(file))

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }else{
            Log.d("my", "Fail")
        }
    }

    // Gallery route. The returned URI goes straight into the cropper with an oval shape and a
    // fixed aspect ratio, so the crop callback above handles it.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        val cropOptions = CropImageOptions(
            cropShape = CropImageView.CropShape.OVAL,
            fixAspectRatio = true
        )
        val options = CropImageContractOptions(uri, cropOptions)
        imageCropLauncher.launch(options)
        Log.d("my", "Progress cropper")
    }

    // Camera route. TakePicturePreview returns a Bitmap, not a file, so it is first written out as
    // a JPEG to give the cropper a URI to read.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview()
    ) { bitmap: Bitmap? ->
        if (bitmap != null) {
            val fileName = "IMG_${System.currentTimeMillis()}.jpg"
            val file = File(context.filesDir, fileName)
            try {
                val stream = FileOutputStream(file)
                // Quality 100 keeps JPEG compression loss as low as it can be before cropping. The
                // stream is flushed and closed before the cropper opens the file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
                stream.close()
                val cropOptions = CropImageContractOptions(
                    Uri.fromFile(file),
                    CropImageOptions(cropShape = CropImageView.CropShape.OVAL, fixAspectRatio = true)
                )
                // Uses the same crop options as the gallery route, so both sources reach the crop
                // callback in the same form.
                imageCropLauncher.launch(cropOptions)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Each dialog choice starts its launcher and closes the dialog. Dismissing only closes it.
    if (openImageChooser.value) {
        UploadImageAlertDialog(
            onPickCamera = {
                cameraLauncher.launch(null)
                openImageChooser.value = false
            },
            onPickGallery = {
                imagePickerLauncher.launch("image/*")
                openImageChooser.value = false
            },
            onDismiss = {
                openImageChooser.value = false
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                        Text(
                            text = stringResource(id = R.string.text_edit_location)
                        )
                },
                navigationIcon = {
                    IconButton(onClick = onClick) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (enableSave.value){
                        // Builds the record from the local states. The email state is not part of
                        // it. The toast is shown right after saveAthleteData is called, without
                        // waiting for its result, and saveAvatarVersion then runs on the IO
                        // dispatcher.
                        IconButton(onClick = {
                            val athlete = AthleteData(
                                allow_subscribe = allowSubscribe.value,
                                newsletter = allowNotification.value,
                                gender = gender.intValue,
                                firstname = firstname.value,
                                lastname = lastname.value,
                                birthday = birthday.value,
                                location_id = locationId.intValue,
                                about = about.value
                            )

                            viewModel.saveAthleteData(athlete)
                            val txt = context.getString(R.string.text_saved)
                            Toast.makeText(context,txt, Toast.LENGTH_SHORT).show()
                            val scope = CoroutineScope(Dispatchers.IO)
                            scope.launch {
                                saveAvatarVersion(manager,viewModel,context)
                            }

                        }) {
                            Icon(imageVector = Icons.Default.Save, contentDescription = "Update")
                        }
                    }
                }
            )
        },
    ) {
            innerPadding ->
        if (viewModel.getAthleteState.value.isLoading) {
            Box(modifier = Modifier.padding(innerPadding).fillMaxSize(),
                contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // error holds a string resource id. Both null and 0 count as no error, and any other
            // value is shown through stringResource.
            if (!viewModel.getAthleteState.value.isLoading && viewModel.getAthleteState.value.error != null && viewModel.getAthleteState.value.error != 0) {
                Box(modifier = Modifier.padding(innerPadding).fillMaxSize(),
                    contentAlignment = Alignment.Center) {
                    ErrorBox(
                        text = stringResource(id = viewModel.getAthleteState.value.error!!),
                        modifier = Modifier.padding(8.dp)
                    )
                }
            } else {
                // A single scrolling column holds either layout. innerPadding keeps it clear of
                // the top bar.
                Column(
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize()
                        .padding(horizontal = 10.dp)
                        .verticalScroll(scrollState),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Portrait and landscape show the same fields and share the same states, only
                    // arranged differently. A field added to one branch must also be added to the
                    // other.
                    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Box(contentAlignment = Alignment.BottomEnd) {
                            // Both the image and the small camera button set openImageChooser,
                            // which opens the upload dialog.
                            AsyncImage(
                                model = avatarURL.value,
                                contentDescription = firstname.value,
                                modifier = Modifier
                                    .size(128.dp)
                                    .clip(CircleShape)
                                    .clickable(onClick = { openImageChooser.value = true }),
                                contentScale = ContentScale.Crop
                            )
                            IconButton(
                                onClick = { openImageChooser.value = true },
                                modifier = Modifier.background(
                                    color = MaterialTheme.colorScheme.primary,
                                    shape = CircleShape
                                ),
                                content = {
                                    Icon(
                                        imageVector = Icons.Rounded.AddAPhoto,
                                        contentDescription = "OpenCamera"
                                    )
                                }
                            )
                        }

                        OutlinedTextField(
                            value = firstname.value,
                            onValueChange = { firstname.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = allowEdit.value,
                            label = { Text(text = stringResource(id = R.string.text_first_name)) },
                            placeholder = { Text(text = stringResource(id = R.string.text_first_name)) },
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            shape = CircleShape
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        OutlinedTextField(
                            value = lastname.value,
                            onValueChange = { lastname.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = allowEdit.value,
                            label = { Text(text = stringResource(id = R.string.text_last_name)) },
                            placeholder = { Text(text = stringResource(id = R.string.text_last_name)) },
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            maxLines = 4,
                            shape = CircleShape
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The weights split the row 0.7 to 1.0. For example, 0.7 / 1.7 gives
                            // the dropdown about 41 percent of the width and the date picker about
                            // 59 percent, less the 2 dp end padding.
                            ExposedDropdownMenuBox(
                                expanded = expanded.value,
                                onExpandedChange = { expanded.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(0.7f)
                                    .padding(end = 2.dp)
                            ) {
                                RegistrationGenderField(genders, gender, expanded)
                            }

                            // The picker reads and writes the same birthday state that the save
                            // action sends.
                            ShowDatePicker(birthday, modifier = Modifier.fillMaxWidth().weight(1.0f))
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        // Opens the location sheet. The label shows the stored location text, or a
                        // prompt while that text is empty.
                        OutlinedButton(
                            onClick = { showLocationsPanel.value = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                            shape = CircleShape
                        ) {
                            if (location.value == "") {
                                Text(text = stringResource(id = R.string.text_select_location))
                            } else {
                                Text(text = location.value)
                            }
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = stringResource(id = R.string.allow_subscribe))
                            // Unlike the text fields, the switches are not disabled before loading
                            // ends, and allowEdit has no effect on them.
                            Switch(
                                checked = allowSubscribe.value,
                                onCheckedChange = { allowSubscribe.value = it })
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = stringResource(id = R.string.allow_notification))
                            Switch(
                                checked = allowNotification.value,
                                onCheckedChange = { allowNotification.value = it })
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        // Enabled only while the loaded email is empty. An address loaded from the
                        // server cannot be changed on this screen.
                        OutlinedTextField(
                            value = email.value,
                            onValueChange = { email.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = allowEdit.value and (viewModel.getAthleteState.value.data.email == ""),
                            label = { Text(text = stringResource(id = R.string.text_email)) },
                            placeholder = { Text(text = stringResource(id = R.string.text_email)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            shape = CircleShape
                        )

                        Spacer(modifier = Modifier.height(10.dp))
                        // Line breaks typed here go into AthleteData as plain newlines. The load
                        // step turned the stored br tags into newlines for this field.
                        OutlinedTextField(
                            value = about.value,
                            onValueChange = { about.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = allowEdit.value,
                            label = { Text(text = stringResource(id = R.string.about_me)) },
                            placeholder = { Text(text = stringResource(id = R.string.about_me)) },
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            maxLines = 4,
                            shape = RoundedCornerShape(18.dp)
                        )

                        Spacer(modifier = Modifier.height(20.dp))
                    } else {
                        // Landscape puts the two names side by side and moves the avatar into the
                        // gender and birthday row.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            OutlinedTextField(
                                value = firstname.value,
                                onValueChange = { firstname.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1.0f)
                                    .padding(end = 20.dp),
                                enabled = allowEdit.value,
                                label = { Text(text = stringResource(id = R.string.text_first_name)) },
                                placeholder = { Text(text = stringResource(id = R.string.text_first_name)) },
                                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                                shape = CircleShape
                            )
                            OutlinedTextField(
                                value = lastname.value,
                                onValueChange = { lastname.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1.0f),
                                enabled = allowEdit.value,
                                label = { Text(text = stringResource(id = R.string.text_last_name)) },
                                placeholder = { Text(text = stringResource(id = R.string.text_last_name)) },
                                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                                maxLines = 4,
                                shape = CircleShape
                            )
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The dropdown and the date picker each take weight 1.0. The avatar
                            // box between them keeps its natural 100 dp size.
                            ExposedDropdownMenuBox(
                                expanded = expanded.value,
                                onExpandedChange = { expanded.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1.0f)
                                    .padding(end = 20.dp)
                            ) {
                                RegistrationGenderField(genders, gender, expanded)
                            }

                            Box(contentAlignment = Alignment.BottomEnd) {
                                AsyncImage(
                                    model = avatarURL.value,
                                    contentDescription = firstname.value,
                                    modifier = Modifier
                                        .size(100.dp)
                                        .clip(CircleShape)
                                        .clickable(onClick = { openImageChooser.value = true }),
                                    contentScale = ContentScale.Crop
                                )
                                IconButton(
                                    onClick = { openImageChooser.value = true },
                                    modifier = Modifier.background(
                                        color = MaterialTheme.colorScheme.primary,
                                        shape = CircleShape
                                    ),
                                    content = {
                                        Icon(
                                            imageVector = Icons.Rounded.AddAPhoto,
                                            contentDescription = "OpenCamera"
                                        )
                                    }
                                )
                            }

                            ShowDatePicker(birthday, modifier = Modifier.fillMaxWidth().padding(start = 20.dp).weight(1.0f))
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The two switch rows split the width evenly, with 40 dp between them.
                            Row(
                                modifier = Modifier.fillMaxWidth().weight(1.0f).padding(end = 40.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(text = stringResource(id = R.string.allow_subscribe))
                                Switch(
                                    checked = allowSubscribe.value,
                                    onCheckedChange = { allowSubscribe.value = it })
                            }

                            Row(
                                modifier = Modifier.fillMaxWidth().weight(1.0f),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(text = stringResource(id = R.string.allow_notification))
                                Switch(
                                    checked = allowNotification.value,
                                    onCheckedChange = { allowNotification.value = it })
                            }
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedTextField(
                                value = email.value,
                                onValueChange = { email.value = it },
                                enabled = allowEdit.value and (viewModel.getAthleteState.value.data.email == ""),
                                label = { Text(text = stringResource(id = R.string.text_email)) },
                                placeholder = { Text(text = stringResource(id = R.string.text_email)) },
                                shape = CircleShape
                            )

                            // Opens the same location sheet as in portrait, beside the email
                            // field.
                            OutlinedButton(
                                onClick = { showLocationsPanel.value = true },
                                modifier = Modifier
                                    .padding(start = 20.dp, top = 8.dp),
                                shape = CircleShape
                            ) {
                                if (location.value == "") {
                                    Text(text = stringResource(id = R.string.text_select_location))
                                } else {
                                    Text(text = location.value)
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        OutlinedTextField(
                            value = about.value,
                            onValueChange = { about.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = allowEdit.value,
                            label = { Text(text = stringResource(id = R.string.about_me)) },
                            placeholder = { Text(text = stringResource(id = R.string.about_me)) },
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            maxLines = 4,
                            shape = RoundedCornerShape(18.dp)
                        )

                        Spacer(modifier = Modifier.height(20.dp))
                    }
                }
            }
        }
    }
    // Shown while showLocationsPanel is true. Dismissing the sheet or picking a location clears
    // the flag.
    if(showLocationsPanel.value){
        ModalBottomSheet(
            onDismissRequest = { showLocationsPanel.value = false },
            sheetState = sheetState
        ) {
            // The effect keyed on this requester runs when the sheet content enters composition,
            // so the search bar gets focus as soon as the sheet opens.
            val focusRequester = remember { FocusRequester() }
            LaunchedEffect(focusRequester) {
                focusRequester.requestFocus()
            }
            // A built-in list of seven entries, each with a numeric id, a name and a region
            // (possibly empty). It is shown until a search finishes.
            val locations = listOf(
                LocationData(1400, "Москва", ""),
                LocationData(2143, "Санкт-Петербург", ""),
                LocationData(2272, "Екатеринбург", "Свердловская область"),
                LocationData(2412, "Казань", "Татарстан"),
                LocationData(1918, "Пермь", "Пермский край"),
                LocationData(2621, "Ижевск", "Удмуртия"),
                LocationData(592, "Иркутск", "Иркутская область")
            )

            // Default list until a search has finished
            var data = locations

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(id = R.string.title_locations),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
                val coroutineScope = rememberCoroutineScope()
                // Both coarse and fine location permissions are asked for together. The lookup
                // runs only when the state reports that all of them are granted.
                val permissions = rememberMultiplePermissionsState(permissions = listOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION))

                // remember keeps one fused location client for as long as the sheet stays in
                // composition.
                val currentLocationClient = remember {
                    LocationServices.getFusedLocationProviderClient(context)
                }
                // Disabled while a location search runs. A click requests the permissions, and if
                // they are granted it reads the last known position.
                Button(enabled = !viewModel.locationSearchState.value.isLoading,
                    onClick = {
                        permissions.launchMultiplePermissionRequest()
                        if (permissions.allPermissionsGranted){
                            coroutineScope.launch {
                                // lastLocation can deliver null, for example when no position is
                                // cached. In that case nothing happens.
                                currentLocationClient.lastLocation.addOnSuccessListener {
                                    if (it != null) {
                                        // Any running search is cancelled before the coordinate
                                        // search starts, so only one result set lands in
                                        // locationSearchState.
                                        viewModel.cancelLocationSearch()
                                        searchActive.value = false
                                        // A coordinate search passes a null query, and the text
                                        // search below passes no coordinates instead.
                                        viewModel.getLocations(null, it.latitude, it.longitude)
                                    }
                                }
                            }
                        }
                }, content = {Icon(imageVector = Icons.Default.AddLocationAlt, contentDescription = "location")})
                // active is fixed to false, so the bar never expands into its own results view.
                // Results show in the column below, and onSearch cancels any running search, then
                // starts a text search.
                SearchBar(query = searchString.value,
                    onQueryChange = {
                        searchString.value = it
                    },
                    onSearch = {
                        viewModel.cancelLocationSearch()
                        viewModel.getLocations(it)
                        searchActive.value = false
                    },
                    active = false,
                    onActiveChange = {searchActive.value = it},
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).align(Alignment.CenterHorizontally),
                    enabled = !viewModel.locationSearchState.value.isLoading,
                    placeholder = {
                        if (!viewModel.locationSearchState.value.isLoading){
                            Text(text = stringResource(id = R.string.text_input_location))
                        }
                    },
                    trailingIcon = {
                        if (!searchActive.value){
                            // When the bar is inactive, the icon is a clear button if there is
                            // text, otherwise a search icon. Both only empty the query.
                            if (searchString.value != "") {
                                IconButton(enabled = !viewModel.locationSearchState.value.isLoading,
                                    onClick = {
                                        searchString.value = ""
                                    }, content = {Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear")})
                            }else{
                                IconButton(enabled = !viewModel.locationSearchState.value.isLoading,
                                    onClick = {
                                        searchString.value = ""
                                    }, content = {Icon(imageVector = Icons.Default.Search, contentDescription = "Clear")})
                            }
                        }else{
                            // When the bar reports itself active, a close icon sets searchActive
                            // back to false.
                            IconButton(enabled = !viewModel.locationSearchState.value.isLoading,
                                onClick = {
                                searchActive.value = false
                        }, content = {Icon(imageVector = Icons.Default.Close, contentDescription = "CloseSearch")})
                        }
                    }
                ) {}

                // The help text shows only while the bar is not active.
                if (!searchActive.value){
                    Text(text = stringResource(id = R.string.text_help_locations),
                        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                }

                // A search in progress shows a spinner, an error shows its resource text, and
                // otherwise a list or a "none" message follows.
                if (viewModel.locationSearchState.value.isLoading) {
                    Box(modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }else{
                    Log.d("my", "No loading " + viewModel.locationSearchState.value)

                    // Here any non-null error counts, including 0, unlike the profile error check,
                    // which also skips 0.
                    if (!viewModel.locationSearchState.value.isLoading && viewModel.locationSearchState.value.error != null) {
                        Box(modifier = Modifier.fillMaxWidth().padding(10.dp),
                            contentAlignment = Alignment.Center) {
                            ErrorBox(
                                text = stringResource(id = viewModel.locationSearchState.value.error!!)
                            )
                        }
                    }else {
                        // Only a finished search replaces the defaults. For example, a search with
                        // 3 results lists those 3 entries, and one with 0 results shows the "none"
                        // text.
                        if (!viewModel.locationSearchState.value.isLoading && viewModel.locationSearchState.value.error == null){
                            if (viewModel.locationSearchState.value.endReached){
                                data = viewModel.locationSearchState.value.locations
                                if (data.isEmpty()) {
                                    data = emptyList()
                                }
                                Log.d("my", "Locations: " + data.size)
                            }
                        }
                    }
                    // data is either the built-in list or the finished search result. An empty
                    // result shows the text below instead of a list.
                    if (data.isNotEmpty()){
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp)) {
                            // The location label, its id and the panel flag go to each item, so
                            // one tap updates the form and closes the sheet.
                            locationItems(data, location, locationId, showLocationsPanel)
                        }
                    }else{
                        Text(text = stringResource(id = R.string.text_none_locations),
                            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * One button per location. Picking an entry stores both the label and the id, then closes the
 * panel. An empty region adds nothing to the label.
 */
fun LazyListScope.locationItems(
    data: List<LocationData>,
    location: MutableState<String>,
    locationId: MutableIntState,
    showLocationsPanel: MutableState<Boolean>
) {
    // Each item builds its label the same way for the button text and for the stored value. For
    // example, name "Town" with region "Area" gives "Town, Area".
    items(data) {
        OutlinedButton(
            onClick = {
                location.value = it.location + if (it.region != "") ", ${it.region}" else ""
                locationId.intValue = it.location_id
                showLocationsPanel.value = false
            },
            Modifier.fillMaxWidth()
        ) { Text(it.location + if (it.region != "") ", ${it.region}" else "") }
    }
}
