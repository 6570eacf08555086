/*
 * Compose screen for creating a post: the user enters a title and description, picks a visibility
 * entry from a string array, and chooses up to five photos, and the save button sends these to
 * model.addPost. Once the view model reports loadingResponse 0 with a nonzero activityId, a first
 * effect uploads each chosen photo through StorageUtil. It then waits for the matching local file
 * under filesDir/photos/post and passes that file to model.sendPhoto. After the photo loop ends,
 * photoUploaded becomes true, and a second effect calls showActivity with the same id. The
 * uploadImage flag and model.progressBar drive the save button's enabled state and its spinner.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.material3.ExperimentalMaterial3Api
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.utils.PhotoZone
import com.gardavan.avajp.utils.StorageUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * showActivity receives the new activity id after photos are handled, and onClick is invoked by
 * the top bar's navigation icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Post(
    showActivity: ( id:Int ) -> Unit,
    model: MainViewModel = viewModel(factory = MainViewModel.factory),
    onClick: () -> Unit
) {

    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Position in accessValues, starting at the first entry, and passed unchanged as the access
    // field of ActivityData.
    val selectedAccessIndex = remember { mutableIntStateOf(0) }
    val accessValues = stringArrayResource(R.array.visible)
    val expandedAccess = remember { mutableStateOf(false) }

    // True only while one photo is between its storage upload and its sendPhoto attempt, and reset
    // after each photo.
    val uploadImage = remember { mutableStateOf(false) }
    // Becomes true once the whole photo loop finishes, and gates navigation to the created
    // activity.
    val photoUploaded = remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Launched work runs on the IO dispatcher, so the upload loop, its delays and its state writes
    // happen off the main thread.
    val scope = CoroutineScope(Dispatchers.IO)

    val selectedPhotoUris = remember {  mutableStateOf<List<Uri>>(emptyList()) }

    // The picker caps the selection at 5 items, and each result replaces the previous list rather
    // than appending to it, so a cancelled pick that returns an empty list clears the selection.
    val multiPhotoPickLauncher =
        rememberLauncherForActivityResult(
            contract =
            ActivityResultContracts.PickMultipleVisualMedia(5)
        ) { uris ->
            selectedPhotoUris.value = uris
        }


    // Both conditions mean the post was saved and an id exists; the null key makes the effect run
    // once while this branch stays in composition, and it only fires a coroutine in the separate
    // scope, so the effect itself returns at once.
    if(model.loadingResponse.intValue==0 && model.activityId.intValue!=0){
        LaunchedEffect(null, block = {
            Log.d("my", "Upload photo: ${selectedPhotoUris.value.size}" );
            scope.launch {
                selectedPhotoUris.value.forEach {
                    it?.let {
                        uploadImage.value = true
                        Log.d("my", "Upload photo: ${it.path}" );
                        // The returned uuid names the file expected in the local post photo
                        // folder, and the wait loop below polls for that file.
                        val uuid = StorageUtil.uploadToStorage(context,it,"post")

                        val photoPostFolder = File(context.filesDir.path + File.separator + "photos" + File.separator + "post" + File.separator)
                        // Path is built as filesDir/photos/post/<uuid>.jpg, for example
                        // files/photos/post/abc.jpg when uuid is abc.
                        val file = File(photoPostFolder, "$uuid.jpg")
                        // Wait for the uploaded file to appear, up to six checks
                        var count = 1
                        // count runs 1 through 6 with a 500 ms delay before each check, so a photo
                        // waits about three seconds at most; if the file never appears, nothing is
                        // sent for it and the loop moves to the next photo.
                        while (count < 7) {
                            delay(500)
                            if(file.exists()){
                                Log.d("file", "File: $file exist" )
                                // The photo is tied to the activity id read at this moment, and
                                // the break stops further polling once it is sent.
                                model.sendPhoto(model.activityId.intValue,Uri.fromFile(file))
                                break
                            }
                            Log.d("file", "File: $file NO! exist. Try $count" )
                            count++
                        }
                        // Cleared whether or not the file was found, so the save button can
                        // re-enable between photos.
                        uploadImage.value = false
                    }
                }
                // Also set when no photos were chosen, since the empty forEach finishes at once
                // and navigation can proceed immediately.
                photoUploaded.value = true
            }
        })
    }

    // Same gate as the upload effect plus photoUploaded, so showActivity is called only after
    // every chosen photo has been tried.
    if(model.loadingResponse.intValue==0 &&  model.activityId.intValue!=0 && photoUploaded.value){
        LaunchedEffect(null, block = {
            Log.d("my", "ActvityId: ${model.activityId.intValue}" );
            showActivity(model.activityId.intValue)
        })
    }


    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = { onClick() }) {}
                },
                actions = {
                    TextButton(
                        enabled = when{
                            // Busy states win first; otherwise the title must be non-empty, so a
                            // title "a" enables saving and "" does not.
                            uploadImage.value || model.progressBar.value -> false
                            (name.value.length>0) -> true
                            else -> false
                        },
                        onClick = {
                            model.addPost(
                                ActivityData(
                                    title= name.value,
                                    description=description.value,
                                    access=selectedAccessIndex.intValue
                                )
                            )
                        }
                    ) {
                        when{
                            // The label shows only when neither an upload nor the view model's
                            // progress is active; otherwise a spinner takes its place.
                            !uploadImage.value && !model.progressBar.value  ->  Text(text = stringResource(R.string.button_save) )
                            else ->    CircularProgressIndicator()
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .padding(horizontal = 6.dp)
        )
        {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier
                    .fillMaxWidth(),
                enabled = when{
                    // The field is disabled only when both flags are true together; either flag
                    // alone leaves it editable.
                    uploadImage.value && model.progressBar.value -> false
                    else -> true
                },
                label = { },
                placeholder = { },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                shape = CircleShape,
            )
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                modifier = Modifier
                    .fillMaxWidth(),
                enabled = when{
                    uploadImage.value && model.progressBar.value -> false
                    else -> true
                },
                label = { },
                placeholder = { },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 4,
                minLines = 2,
                shape = RoundedCornerShape(18.dp),
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Each expand request flips the menu state, so tapping the anchor opens and closes it.
            ExposedDropdownMenuBox(
                expanded = expandedAccess.value,
                onExpandedChange = {
                    expandedAccess.value = !expandedAccess.value
                }
            ) {
                // Read-only display of the chosen entry; the index always comes from accessValues'
                // own positions, so it stays in range for that array.
                OutlinedTextField(
                    value = "${accessValues[selectedAccessIndex.intValue]}",
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor(MenuAnchorType.PrimaryEditable, true)
                        .fillMaxWidth(),
                    enabled = when{
                        uploadImage.value && model.progressBar.value -> false
                        else -> true
                    },
                    readOnly = true,
                    label = {
                    },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(
                            expanded = expandedAccess.value
                        )
                    },
                    shape = CircleShape,
                )
                // Dismissing, for example by tapping outside, closes the menu without changing the
                // selection.
                ExposedDropdownMenu(
                    expanded = expandedAccess.value,
                    onDismissRequest = {
                        expandedAccess.value = false
                    }
                ) {
                    // Picking an item closes the menu and stores its position; the check icon
                    // marks whichever index is currently selected.
                    accessValues.forEachIndexed { index, text ->
                        DropdownMenuItem(
                            text = { Text(text = text, fontSize = 18.sp) },
                            onClick = {
                                expandedAccess.value = false
                                selectedAccessIndex.intValue = index
                            },
                            leadingIcon = {
                              when {
                                  index == selectedAccessIndex.intValue ->  Icon(
                                      Icons.Default.Done, contentDescription = "Selected"
                                  )
                                    else ->{}
                              }
                            }
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // PhotoZone shares the same selectedPhotoUris state and picker launcher, so photos it
            // picks are the ones the upload effect later reads.
            PhotoZone(
                selectImageUris = selectedPhotoUris,
                multiPhotoPickLauncher = multiPhotoPickLauncher,
            )
        }
    }
}
