/*
 * Shows a registration form for a new athlete and sends it to MainViewModel.registrationAthlete as
 * one AthleteRegistrationData. Every field value lives in a remembered state object created at the
 * top of Registration. The portrait layout and the other-orientation layout both read and write
 * those same objects, so only the arrangement differs. An avatar comes from the camera or the
 * gallery, passes through the oval cropper in both cases, and is stored as a file in the app's
 * files directory whose URI goes out with the form. A bottom sheet picks the location from a
 * built-in list, a name search or the device's last known position. The last two both go through
 * viewModel.getLocations and are read back from locationSearchState. The result of registration is
 * read from getAthleteState: success shows a toast and calls onClick, while failure turns the
 * returned reason codes into an error box and a toast.
 */
package com.gardavan.avajp.screens

import android.Manifest
import android.content.res.Configuration
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.accompanist.permissions.shouldShowRationale
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.AthleteRegistrationData
import com.gardavan.avajp.data.LocationData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.ShowDatePicker
import com.gardavan.avajp.utils.UploadImageAlertDialog
import com.gardavan.avajp.utils.validateEmail
import com.gardavan.avajp.utils.validatePassword
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import mobileservices.location.LocationServices

/**
 * onClick does double duty. It is the back arrow's action, it is called after a successful
 * registration, and the start-up effect calls it when an athlete is already stored. Callers should
 * therefore treat it as "leave this screen". The view model comes from MainViewModel.factory
 * unless a caller passes one, and it supplies the request call, getAthleteState, getLocations and
 * locationSearchState.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun Registration(
    viewModel: MainViewModel = viewModel(
        factory = MainViewModel.factory
    ),
    onClick:  () -> Unit
    ) {

    // The context is used for the toasts, the files directory, the content resolver, the Geocoder
    // and the location client.
    val context = LocalContext.current
    // This manager backs both the settings state below and the one-time athleteId check in the
    // start-up effect.
    val dataStore = DataStoreManager(context)
    // The one scroll state serves the form column, so the error effect can move it with scrollTo.
    val scrollState = rememberScrollState()
    // The configuration is read on every recomposition, and its orientation alone chooses between
    // the two form layouts.
    val configuration = LocalConfiguration.current

    // Until the stored settings emit, this holds a freshly built SettingsData().
    val settings = dataStore.settings.collectAsState(SettingsData())

    // An empty string means no ErrorBox is drawn. Any other text shows the box at the top of the
    // form and starts the scroll effect there.
    val error = remember { mutableStateOf("") }
    // This is a plain local rather than state, so it starts empty on every recomposition. It is
    // filled only while the failure branch below runs, and the failure toast reuses the same text.
    var errorText = ""

    // The two name fields must both be non-empty before the check action can become enabled.
    val firstname = remember { mutableStateOf("") }
    val lastname = remember { mutableStateOf("") }
    // The date is kept as a year-month-day string and sent unchanged as birthday. The state object
    // itself is handed to ShowDatePicker in both layouts.
    val birthday = remember { mutableStateOf("2000-01-01") }
    // The label on the location button. Its default matches the first entry of the built-in list
    // in the location sheet.
    val location = remember { mutableStateOf("Москва") }
    // The id sent as location_id. Its default 1400 is the id paired with the default label in the
    // built-in list. Label and id change together only when a list entry is tapped.
    val locationId = remember { mutableIntStateOf(1400) }
    val about = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }

    val password = remember { mutableStateOf("") }
    // Index into R.array.genders, sent as AthleteRegistrationData.gender. The dropdown writes the chosen
    // entry's index here.
    val gender = remember { mutableIntStateOf(0) }
    // Sent as allow_subscribe. It starts switched on, unlike the notification switch below it.
    val allowSubscribe = remember { mutableStateOf(true) }
    val allowNotification = remember { mutableStateOf(false) }
    // One flag serves both gender dropdowns. Only one layout is composed at a time, so they never
    // compete for it.
    val expanded = remember { mutableStateOf(false) }
    val allowEdit = remember { mutableStateOf(true) }
    val genders = stringArrayResource(id = R.array.genders)
    // Gates the check action. It starts false and is switched on by the validation block below or
    // after a failed request. Only the check action's own click switches it off.
    val enableSave = remember { mutableStateOf(false) }
    // Text typed into the location SearchBar. It is kept outside the sheet, so it survives closing
    // and reopening the sheet.
    val searchString = remember { mutableStateOf("") }
    // Becomes true once a search is submitted. It hides the help text and shows the close icon on
    // the SearchBar.
    val searchActive = remember { mutableStateOf(false) }
    // True while the location bottom sheet is composed. It is set by the location button and
    // cleared by dismissing the sheet or picking an entry.
    val showLocationsPanel = remember { mutableStateOf(false) }
    // With skipPartiallyExpanded the sheet opens straight to full height and skips any half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Starts as a server-side placeholder image built from RetrofitHelper.BASE_URL. A successful
    // crop replaces it with a local file URI, and whichever value is current is sent as avatarUri.
    val avatarURL = remember {
        mutableStateOf("${RetrofitHelper.BASE_URL}/img/userpic/0/256.webp")
    }
    // Written by the Scaffold's onGloballyPositioned with its y offset in root pixels. It is read
    // only by the error effect, which passes it to scrollTo.
    var scrollToPosition = remember {
        mutableFloatStateOf(0f)
    }

    // Keyed on a constant, so this runs once when the screen enters composition. It waits for the
    // stored settings, not the SettingsData() default, so a registered athlete is sent away.
    LaunchedEffect(key1 = null) {
        if (dataStore.settings.first().athleteId != 0) {
            onClick()
        }
    }

    // Controls whether UploadImageAlertDialog is composed. Each of the dialog's three actions
    // resets it to false.
    val openImageChooser = remember { mutableStateOf(false) }

    // Both the gallery path and the camera path end here. On success the cropped image is copied
    // into a fixed AVA.jpg in filesDir, and avatarURL is pointed at that file. A cancelled or
    // failed crop skips the block, so the previous avatar stays.
    val imageCropLauncher = rememberLauncherForActivityResult(contract = CropImageContract()) { result ->
        if (result.isSuccessful) {
            // The name is fixed, so each new crop replaces the previous copy rather than adding
            // files.
            val file = File(context.filesDir, "AVA.jpg" )
            if (file.exists()) {
                file.delete()
            }
            try {
                // A null uriContent throws here. The catch below takes it, and avatarURL then
                // keeps its previous value.
                val resultUri = result.uriContent!!
                val bytes = context.contentResolver.openInputStream(resultUri)?.use { inputStream ->
                    inputStream.readBytes()
                }
                // openInputStream can return null, and then nothing is written to the file.
                if (bytes != null) {
                    file.writeBytes(bytes)
                }
                // The URI string is what AsyncImage displays and what registration later sends.
                avatarURL.value = file.toUri().toString()
            } catch (e: Exception) {
                // Errors are only printed. No message reaches the user, and the avatar shown stays
                // as it was.
                e.printStackTrace()
            }
        }
    }

    // The GetContent result goes straight into the cropper with an oval shape and a fixed aspect
    // ratio. The camera path uses the same options, so both paths produce the same kind of avatar.
    val imagePickerLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) {
        val cropOptions = CropImageContractOptions(
            it,
            CropImageOptions(
                cropShape = CropImageView.CropShape.OVAL,
                fixAspectRatio = true
            )
        )
        imageCropLauncher.launch(cropOptions)
        Log.d("my", "Progress cropper")
    }

    // TakePicturePreview returns a Bitmap, or null when the user cancels, and a null result does
    // nothing. The bitmap is written as a JPEG at quality 100 to a file named IMG_ plus the
    // current milliseconds plus .jpg, so each capture gets its own file. That file's URI is then
    // handed to the cropper.
    val cameraLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.TakePicturePreview()) {
      if (it != null) {
          val filename = "IMG_" + (System.currentTimeMillis()) + ".jpg"
          val file = File(context.filesDir, filename)
          try {
              val outputStream = FileOutputStream(file)
              it.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
              // The stream is flushed and closed before the cropper is launched, so the file is
              // complete when the cropper opens it.
              outputStream.flush()
              outputStream.close()
              imageCropLauncher.launch(
                  CropImageContractOptions(
                      file.toUri(),
                      CropImageOptions(
                          cropShape = CropImageView.CropShape.OVAL,
                          fixAspectRatio = true
                      )
                  )
              )
          } catch (e: Exception) {
              // As in the crop callback, failures are only printed and the avatar stays unchanged.
              e.printStackTrace()
          }
      }
    }

    // The first callback starts the camera preview capture and the second opens the gallery for
    // any image type. The third only closes the dialog. Each callback closes the chooser.
    if (openImageChooser.value) UploadImageAlertDialog(
        {
            cameraLauncher.launch(null)
            openImageChooser.value = false
        },
        {
            imagePickerLauncher.launch("image/*")
            openImageChooser.value = false
        },
        { openImageChooser.value = false }
    )


    // This runs on every recomposition. It needs validateEmail and validatePassword to pass and
    // both names to be non-empty. Example: a valid email and password with firstname "Ann" and an
    // empty lastname leaves saving in whatever state it already had.
    if (validateEmail(email.value) &&
        validatePassword(password.value) &&
        firstname.value != "" && lastname.value != "") {
        enableSave.value = true
    }

    // endReached marks a finished request, and error decides between success and failure. The
    // toasts and the leaving run in effects keyed on the state, so once for each finished request.
    if (viewModel.getAthleteState.value.error == null && viewModel.getAthleteState.value.endReached) {
        // Inside the effect the code is not composable, so the text is fetched through
        // context.resources instead of stringResource. The toast is shown before onClick navigates
        // away.
        LaunchedEffect(viewModel.getAthleteState.value) {
            Toast.makeText(context, context.resources.getString(R.string.text_registered),
                Toast.LENGTH_SHORT).show()
            onClick()
        }
    } else if (viewModel.getAthleteState.value.error != null && viewModel.getAthleteState.value.endReached) {
        // Re-enables the check action so the user can correct the form and send again.
        enableSave.value = true
        // Each reason code becomes one localized message followed by "; " and a newline. Example:
        // reasons [12, 16] produce the error_email text, a separator, then the error_password text
        // and a separator. Any code without a mapping, such as 99, adds the generic error_400
        // text.
        if (viewModel.getAthleteState.value.reasons?.size!! > 0) {
            viewModel.getAthleteState.value.reasons!!.forEach() {
                // stringResource is a composable call. That is why the loop runs in the
                // composition body rather than inside the toast effect.
                errorText += stringResource(id= when (it) {
                    10 -> R.string.error_firstname
                    11 -> R.string.error_lastname
                    12 -> R.string.error_email
                    13 -> R.string.error_email_exist
                    16 -> R.string.error_password
                    17 -> R.string.error_about
                    else ->  R.string.error_400
                })+"; \n"
            }
            // Setting the error text makes the ErrorBox and its scroll effect appear at the top of
            // the form.
            error.value = errorText
        }
        // Shows the error_failed text, a colon and the same messages. When no reasons were
        // returned, errorText is empty and only the prefix appears.
        LaunchedEffect(viewModel.getAthleteState.value) {
            Toast.makeText(context, context.resources.getString(R.string.error_failed) + ": " + errorText,
                Toast.LENGTH_SHORT).show()
        }
    }

    // The collapse behaviour is created with a remembered app bar state and handed to TopAppBar
    // below.
    val topBarScrollBehaviour =
        TopAppBarDefaults.exitUntilCollapsedScrollBehavior(rememberTopAppBarState())

    // onGloballyPositioned stores the Scaffold's y position for the error scroll. The check action
    // disables itself, clears the shown error and sends the form as AthleteRegistrationData:
    // location_id is the chosen locationId, and newsletter follows allowNotification.
    Scaffold(
        modifier = Modifier.onGloballyPositioned { coordinates ->
            scrollToPosition.floatValue = coordinates.positionInRoot().y
        },
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.button_registration)) },
                navigationIcon = {
                    IconButton(onClick = onClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            enableSave.value = false
                            error.value = ""
                            viewModel.registrationAthlete(
                                AthleteRegistrationData(
                                    email = email.value,
                                    password = password.value,
                                    firstname = firstname.value,
                                    lastname = lastname.value,
                                    birthday = birthday.value,
                                    gender = gender.intValue,
                                    location_id = locationId.intValue,
                                    allow_subscribe = allowSubscribe.value,
                                    newsletter = allowNotification.value,
                                    about = about.value,
                                    avatarUri = avatarURL.value
                                )
                            )
                        },
                        enabled = enableSave.value
                    ) {
                        Icon(Icons.Default.Check, contentDescription = "")
                    }
                },
                scrollBehavior = topBarScrollBehaviour
            )
        },
        content = {
            contentPadding ->
            Column(
                Modifier
                    .padding(contentPadding)
                    .fillMaxSize()
                    .padding(horizontal = 10.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // The box and its effect are composed only while error is non-empty. The check
                // action clears error, which removes them, so each later failure adds them again
                // and the effect runs again.
                if (error.value != "") {
                    ErrorBox(error.value)
                    LaunchedEffect(key1 = null) {
                        // The stored float is truncated to whole pixels for scrollTo.
                        scrollState.scrollTo(scrollToPosition.floatValue.toInt())
                    }
                }

                // Portrait stacks the avatar and every field in one column. Any other orientation
                // pairs fields side by side in rows. Both branches bind the same state objects.
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

                    // BottomEnd alignment puts the edit button over the lower-right corner of the
                    // avatar. The image and the button both open the same chooser.
                    Box(contentAlignment = Alignment.BottomEnd) {
                        // The image reloads whenever avatarURL changes, either the placeholder URL
                        // or the cropped file's URI. Crop scaling inside the circular clip fills
                        // the 128 dp circle.
                        AsyncImage(model = avatarURL.value,
                            contentDescription = firstname.value,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(128.dp)
                                .clip(CircleShape)
                                .clickable(onClick = { openImageChooser.value = true }) // Edit with touch
                        )
                        IconButton(onClick = { openImageChooser.value = true },
                            Modifier
                                .background(
                                    color = MaterialTheme.colorScheme.primary,
                                    shape = CircleShape
                                ))
                        {
                            Icon(imageVector = Icons.Default.Edit, contentDescription = "Edit")
                        }
                    }

                    // Sentences capitalization makes the keyboard start the name with a capital
                    // letter.
                    OutlinedTextField(value = firstname.value,
                        onValueChange = { firstname.value = it },
                        label = { Text(text = stringResource(id = R.string.firstname)) },
                        placeholder = { Text(stringResource(R.string.firstname_placeholder)) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = allowEdit.value,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences
                        ),
                        shape = CircleShape
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    OutlinedTextField(value = lastname.value,
                        onValueChange = { lastname.value = it },
                        label = { Text(text = stringResource(id = R.string.lastname)) },
                        placeholder = { Text(stringResource(R.string.lastname_placeholder)) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = allowEdit.value,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences
                        ),
                        shape = CircleShape
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // The email keyboard type only changes the keyboard offered. The actual check
                    // is validateEmail in the enabling block.
                    OutlinedTextField(value = email.value,
                        onValueChange = { email.value = it },
                        label = { Text(text = stringResource(id = R.string.email_field_name)) },
                        placeholder = { Text(stringResource(R.string.email_placeholder)) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = allowEdit.value,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email
                        ),
                        shape = CircleShape
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // PasswordVisualTransformation masks the shown characters, while
                    // password.value keeps the real text that is validated and sent.
                    OutlinedTextField(value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text(text = stringResource(id = R.string.password_registration)) },
                        placeholder = { Text(text = stringResource(id = R.string.password_placeholder_registration)) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = allowEdit.value,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password
                        ),
                        visualTransformation = PasswordVisualTransformation(),
                        shape = CircleShape
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    HorizontalDivider()

                    Spacer(modifier = Modifier.height(10.dp))


                    // Gender and date share the row by weight, 0.7 to 1. Example: the dropdown
                    // gets 0.7/1.7 of the width, about 41%, and the date picker about 59%.
                    Row {

                        ExposedDropdownMenuBox(
                            expanded = expanded.value,
                            onExpandedChange = { expanded.value = it},
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(0.7f)
                                .padding(end = 2.dp)
                        ) {
                            // The label starts at the first gender entry, matching gender's
                            // default index of 0. It is remembered inside this layout's dropdown
                            // scope, separate from the other layout's copy.
                            val genderText = remember { mutableStateOf(genders[0]) }

                            // The field is read-only, so the user cannot type into it. Its value
                            // changes only through the menu items below, and menuAnchor ties the
                            // menu's position to it.
                            OutlinedTextField(
                                value = genderText.value,
                                onValueChange = { it -> genderText.value = genders[0] },
                                singleLine = true,
                                readOnly = true,
                                label = { Text(text = stringResource(id = R.string.gender)) },
                                modifier = Modifier
                                    .menuAnchor()
                                    .fillMaxWidth(),
                                shape = CircleShape,
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(
                                        expanded = expanded.value
                                    )
                                }
                            )

                            ExposedDropdownMenu(
                                expanded = expanded.value,
                                onDismissRequest = { expanded.value = false }
                            ) {
                                // Selecting an entry stores its text for display and its index for
                                // the request, then closes the menu. Example: tapping the second
                                // entry sets gender to 1.
                                genders.forEachIndexed() { index, item ->
                                    DropdownMenuItem(text = { Text(item) },
                                        onClick = {
                                            genderText.value = item
                                            gender.intValue = index
                                            expanded.value = false

                                        })
                                }

                            }
                        }

                        // The birthday state object is passed in, so the picker reads and updates
                        // the same value that registration sends.
                        ShowDatePicker(
                            birthday,
                            Modifier
                                .fillMaxWidth()
                                .weight(1f))

                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    // Opens the location sheet. The button's text is the current location label,
                    // so it also shows the chosen location.
                    OutlinedButton(onClick = {showLocationsPanel.value = true},
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        shape = CircleShape
                    ) {
                        Icon(imageVector = Icons.Default.LocationOn, contentDescription = "", modifier = Modifier.padding(end = 8.dp))
                        Text(location.value)
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    // SpaceBetween pushes the label to the left edge and the switch to the right
                    // edge of the full-width row.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(text = stringResource(id = R.string.allow_subscribe))
                        Switch(
                            checked = allowSubscribe.value,
                            onCheckedChange = { allowSubscribe.value = it
                            }
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(text = stringResource(id = R.string.allow_notification))
                        Switch(
                            checked = allowNotification.value,
                            onCheckedChange = { allowNotification.value = it
                            }
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    // The field starts at two lines tall and grows to at most four before it
                    // scrolls.
                    OutlinedTextField(
                        value = about.value,
                        onValueChange = { it -> about.value = it },
                        modifier = Modifier
                            .fillMaxWidth(),
                        enabled = allowEdit.value,
                        shape = RoundedCornerShape(18.dp),
                        label = { Text(text = stringResource(id = R.string.about_registration)) },
                        placeholder = { Text(text = stringResource(id = R.string.about_placeholder_registration)) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences
                        ),
                        maxLines = 4,
                        minLines = 2
                    )

                } else {

                    // Names side by side, each with weight 1. The first field's end padding of 20
                    // dp makes the gap between the two.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        OutlinedTextField(value = firstname.value,
                            onValueChange = { firstname.value = it },
                            label = { Text(text = stringResource(id = R.string.firstname)) },
                            placeholder = { Text(stringResource(R.string.firstname_placeholder)) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(end = 20.dp),
                            enabled = allowEdit.value,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Sentences
                            ),
                            shape = CircleShape
                        )

                        OutlinedTextField(value = lastname.value,
                            onValueChange = { lastname.value = it },
                            label = { Text(text = stringResource(id = R.string.lastname)) },
                            placeholder = { Text(stringResource(R.string.lastname_placeholder)) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            enabled = allowEdit.value,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Sentences
                            ),
                            shape = CircleShape
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {

                        // The landscape email and password pair mirrors the portrait fields one
                        // for one, including masking and keyboard types.
                        OutlinedTextField(value = email.value,
                            onValueChange = { email.value = it },
                            label = { Text(text = stringResource(id = R.string.email_field_name)) },
                            placeholder = { Text(stringResource(R.string.email_placeholder)) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(end = 20.dp),
                            enabled = allowEdit.value,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email
                            ),
                            shape = CircleShape
                        )

                        OutlinedTextField(value = password.value,
                            onValueChange = { password.value = it },
                            label = { Text(text = stringResource(id = R.string.password_registration)) },
                            placeholder = { Text(text = stringResource(id = R.string.password_placeholder_registration)) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            enabled = allowEdit.value,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password
                            ),
                            visualTransformation = PasswordVisualTransformation(),
                            shape = CircleShape
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    HorizontalDivider()

                    Spacer(modifier = Modifier.height(10.dp))

                    // This row holds three items: the gender dropdown and the date picker with
                    // weight 1 each, and the avatar between them at its natural 100 dp size.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {

                        ExposedDropdownMenuBox(
                            expanded = expanded.value,
                            onExpandedChange = { expanded.value = it},
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(end = 20.dp)
                        ) {
                            // This is this layout's own remembered label. It also starts at the
                            // first entry and changes only through this layout's menu.
                            val genderText = remember { mutableStateOf(genders[0]) }

                            OutlinedTextField(
                                value = genderText.value,
                                onValueChange = { it -> genderText.value = genders[0] },
                                singleLine = true,
                                readOnly = true,
                                label = { Text(text = stringResource(id = R.string.gender)) },
                                modifier = Modifier
                                    .menuAnchor()
                                    .fillMaxWidth(),
                                shape = CircleShape,
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(
                                        expanded = expanded.value
                                    )
                                }
                            )

                            ExposedDropdownMenu(
                                expanded = expanded.value,
                                onDismissRequest = { expanded.value = false }
                            ) {
                                genders.forEachIndexed() { index, item ->
                                    DropdownMenuItem(text = { Text(item) },
                                        onClick = {
                                            genderText.value = item
                                            gender.intValue = index
                                            expanded.value = false

                                        })
                                }

                            }
                        }

                        // The same avatar and edit button as portrait, at 100 dp instead of 128 dp
                        // so the row can hold the fields around it.
                        Box(contentAlignment = Alignment.BottomEnd) {
                            AsyncImage(model = avatarURL.value,
                                contentDescription = firstname.value,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(100.dp)
                                    .clip(CircleShape)
                                    .clickable(onClick = {
                                        openImageChooser.value = true
                                    }) // Edit with touch
                            )
                            IconButton(
                                onClick = { openImageChooser.value = true },
                                Modifier
                                    .background(
                                        color = MaterialTheme.colorScheme.primary,
                                        shape = CircleShape
                                    )
                            )
                            {
                                Icon(imageVector = Icons.Default.Edit, contentDescription = "Edit")
                            }
                        }

                        // The start padding of 20 dp separates the date picker from the avatar to
                        // its left.
                        ShowDatePicker(
                            birthday,
                            Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp)
                                .weight(1f) )

                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    // Each switch sits in its own weighted half-row. The first half's 40 dp end
                    // padding keeps the two label and switch pairs apart.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(end = 40.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(text = stringResource(id = R.string.allow_subscribe))
                            Switch(
                                checked = allowSubscribe.value,
                                onCheckedChange = { allowSubscribe.value = it
                                }
                            )
                        }

                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(text = stringResource(id = R.string.allow_notification))
                            Switch(
                                checked = allowNotification.value,
                                onCheckedChange = { allowNotification.value = it
                                }
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))

                    // The location button and the about field split this row equally by weight.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = {showLocationsPanel.value = true},
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(end = 20.dp),
                            shape = CircleShape
                        ) {
                            Icon(imageVector = Icons.Default.LocationOn, contentDescription = "", modifier = Modifier.padding(end = 8.dp))
                            Text(location.value)
                        }

                        // The same about field as portrait, limited to between two and four lines.
                        OutlinedTextField(
                            value = about.value,
                            onValueChange = { it -> about.value = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            enabled = allowEdit.value,
                            shape = RoundedCornerShape(18.dp),
                            label = { Text(text = stringResource(id = R.string.about_registration)) },
                            placeholder = { Text(text = stringResource(id = R.string.about_placeholder_registration)) },
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Sentences
                            ),
                            maxLines = 4,
                            minLines = 2
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                }
            }
        }
    )

    // The sheet is composed only while the flag is set. Its onDismissRequest clears the flag, and
    // choosing a list entry clears it too.
    if (showLocationsPanel.value) {
        // On entry the content focuses the search bar, builds the seven-entry built-in list, and
        // copies it into list. list is a plain local re-created on each recomposition, so it holds
        // the built-in entries until a finished search replaces it during the same pass.
        ModalBottomSheet(
            onDismissRequest = {
                showLocationsPanel.value = false
            },
            sheetState = sheetState,
            content = {
                val focusRequester = remember { FocusRequester() }
                LaunchedEffect(focusRequester) {
                    // The focus requester is attached to the SearchBar below, so the keyboard can
                    // go straight to the search field when the sheet opens.
                    focusRequester.requestFocus()
                }
                val locations = listOf<LocationData>(LocationData(1400,"Москва",""),
                    LocationData(2143,"Санкт-Петербург",""),
                    LocationData(2272,"Екатеринбург","Свердловская область"),
                    LocationData(2412,"Казань","Татарстан"),
                    LocationData(1918,"Пермь","Пермский край"),
                    LocationData(2621,"Ижевск","Удмуртия"),
                    LocationData(592,"Иркутск","Иркутская область")
                )
                var list = locations
                Column(
                    Modifier
                        .fillMaxSize()
                        .navigationBarsPadding(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    Text(
                        text = stringResource(R.string.title_locations),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )

                    // The coroutine scope is tied to the sheet content. It runs the Geocoder
                    // lookup off the main thread.
                    val scope = rememberCoroutineScope()
                    // Both the coarse and the fine permission are requested together. The click
                    // handler checks only the first, coarse, status.
                    val permissionsState = rememberMultiplePermissionsState(
                        permissions = listOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    )

                        // Remembered so recompositions of the sheet reuse one client.
                        val fusedLocationClient = remember {
                            LocationServices.getFusedLocationProviderClient(context)
                        }

                        // With coarse permission granted, a tap reads the last known location,
                        // turns it into an address, and asks viewModel.getLocations for that city.
                        // Results appear through locationSearchState like a typed search. Without
                        // permission, the tap requests permission, and the user must tap again
                        // afterwards. The button is disabled while a location request is loading.
                        Button (
                            onClick = {
                                if (permissionsState.permissions[0].status.isGranted) {
                                    // The success listener can receive null when no last location
                                    // is known. Each branch below checks for that and then does
                                    // nothing.
                                    fusedLocationClient.lastLocation.addOnSuccessListener {
                                            val geocoder = Geocoder(context)
                                            var address: List<Address?>? = null
                                            if (android.os.Build.VERSION.SDK_INT >= 33) {
                                                scope.launch(Dispatchers.IO) {
                                                    // With no known position, no lookup and no location
                                                    // request happen.
                                                    if (it != null) {
                                                        // Only one result is requested, and getFromLocation
                                                        // blocks while it resolves. That is why it runs on
                                                        // Dispatchers.IO.
                                                        address = geocoder.getFromLocation(it.latitude, it.longitude, 1)
                                                        if (!address.isNullOrEmpty()) {
                                                            // Only the first address's locality is used. A null
                                                            // locality falls back to searching for the default
                                                            // city name.
                                                            val city = address?.get(0)?.locality
                                                            viewModel.getLocations(city ?: "Москва")
                                                            Log.d("my","City: $city")
                                                        }
                                                    }
                                                }
                                                Log.d("my","Location $address")
                                            } else {
                                                scope.launch(Dispatchers.IO) {
                                                    if (it != null) {
                                                        address = geocoder.getFromLocation(it.latitude, it.longitude, 1)
                                                        if (!address.isNullOrEmpty()) {
                                                            val city = address?.get(0)?.locality
                                                            viewModel.getLocations(city ?: "Москва")
                                                            Log.d("my","City: $city")
                                                        }
                                                    }
                                                }

                                                Log.d("my","Location $address")
                                            }
                                        }

                                } else if (permissionsState.permissions[0].status.shouldShowRationale) {
                                    // No rationale dialog is shown
                                } else {
                                    // Requests both permissions at once. The result is read from
                                    // permissionsState on the next tap.
                                    permissionsState.launchMultiplePermissionRequest()
                                }
                            }  ,
                            enabled = !viewModel.locationSearchState.value.isLoading)
                        {
                            Text(text = stringResource(R.string.locate))
                        }

                    // active is fixed to false, so the bar never expands into its own results
                    // view, and its content lambda stays empty. Submitting calls getLocations with
                    // the typed name and sets searchActive. Results are drawn by the list below
                    // rather than inside the bar. Input is disabled while a request is loading.
                    SearchBar(
                        query = searchString.value,
                        onQueryChange = {
                            searchString.value = it
                        },
                        onSearch = {
                            viewModel.getLocations(name = it)
                            searchActive.value = true
                        },
                        active = false,
                        onActiveChange = { searchActive.value = it },
                        Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .align(Alignment.CenterHorizontally),
                        enabled = !viewModel.locationSearchState.value.isLoading,
                        placeholder = { Text(text = stringResource(R.string.text_hint_location)) },
                        trailingIcon = { if (searchActive.value)
                                Icon(Icons.Rounded.Close, contentDescription = "", modifier = Modifier
                                    .clickable {
                                        // The close icon acts in two steps. A first tap with text
                                        // clears the query. A tap on an empty query sets
                                        // searchActive false, which hides the icon and brings back
                                        // the help text.
                                        if (
                                            searchString.value.isNotEmpty()
                                        ) {
                                            searchString.value = ""
                                        } else {
                                            searchActive.value = false
                                        }
                                    })
                        }
                    ) {

                    }

                    // The help text shows until a search is submitted, and again after the close
                    // icon deactivates the search.
                    if (!searchActive.value) {
                        Text(
                            text = stringResource(R.string.text_help_locations),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }


                        // While a request is loading, the spinner replaces both the error and the
                        // list.
                        if (viewModel.locationSearchState.value.isLoading) {
                            Box (Modifier.fillMaxWidth(), contentAlignment = Alignment.Center)
                            {
                                CircularProgressIndicator()
                            }
                        } else {
                            Log.d("my","No loading ${viewModel.locationSearchState.value.toString()}")
                            // error holds a string resource id, which is why it is passed to
                            // stringResource. On error the list below still shows whatever list
                            // holds, the built-in entries at that point.
                            if (!viewModel.locationSearchState.value.isLoading && viewModel.locationSearchState.value.error != null) {
                                Box(Modifier
                                    .fillMaxWidth()
                                    .padding(10.dp), contentAlignment = Alignment.Center) {
                                    ErrorBox(stringResource(viewModel.locationSearchState.value.error!!))
                                }
                            } else if (!viewModel.locationSearchState.value.isLoading && viewModel.locationSearchState.value.error == null && viewModel.locationSearchState.value.endReached) {
                                // Once a request has finished without error, list is replaced by
                                // the returned locations, even when that set is empty. An empty
                                // result therefore shows the "none" text instead of falling back
                                // to the built-in entries.
                                if (viewModel.locationSearchState.value.locations.isEmpty()) {
                                    list = emptyList()
                                } else {
                                    list = viewModel.locationSearchState.value.locations
                                }
                                Log.d("my","Locations: ${list.size}")
                            }
                            // Each entry becomes a full-width button. Tapping one sets the label
                            // and id together and closes the sheet. The region is appended after a
                            // comma only when it is non-empty. Example: the built-in entry with id
                            // 2272 sets locationId to 2272 and the label to its city, a comma and
                            // its region.
                            if (list.isNotEmpty()) {
                                LazyColumn(Modifier.fillMaxWidth().padding(8.dp)) {
                                    items(list) {
                                        OutlinedButton(
                                            onClick = {
                                                location.value = "${it.location}" + if (it.region != "") ", ${it.region}" else ""
                                                locationId.intValue = it.location_id
                                                showLocationsPanel.value = false
                                            },
                                            Modifier.fillMaxWidth()
                                        ) { Text("${it.location}" + if (it.region != "") ", ${it.region}" else "") }
                                    }
                                }
                            } else {
                                // This text is shown only when a finished search returned no
                                // locations, since the built-in list is never empty.
                                Text(
                                    text = stringResource(R.string.text_none_locations),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 10.dp),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }

                }

            },

            )
    }


}
