/*
 * Handles the save button on the edit screen. It copies the form state into a copy of the current
 * track and passes it to mainViewModel.updateTrack, which returns a job. It then starts an upload
 * for each picked photo that is not a local file. Once that job completes, it shows a toast and
 * navigates back to the track, provided the view model's progressBar is true and the photo loop
 * has finished or there were no photos.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.TrackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Saves the edited track fields and uploads newly picked (non-file) photos.
internal class EditTrackSaveClick(
    private val mainViewModel: MainViewModel,
    private val trackInfo: State<TrackItem>,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val sport: MutableIntState,
    private val visible: MutableIntState,
    private val activityId: MutableIntState,
    private val uploadImage: MutableState<Boolean>,
    private val selectImageUris: MutableState<List<Uri>>,
    private val savedImages: MutableState<Boolean>,
    private val context: Context,
    private val openTrack: (trackId: Int?) -> Unit,
    private val trackId: Int?,
    private val allowEdit: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Starts the update without waiting for it; the result is checked in the completion
        // callback below.
        val update = mainViewModel.updateTrack(
            trackInfo.value.copy(
                title = title.value,
                description = description.value,
                sport = sport.intValue,
                visible = visible.intValue,
                activityId = activityId.intValue,
            ),
        )
        uploadImage.value = true
        // URIs with the file scheme are skipped. Only picker URIs of other schemes are uploaded,
        // in list order.
        selectImageUris.value.forEachIndexed { index, uri ->
            if (uri.scheme != "file") {
                // Each upload runs in its own IO coroutine that is never joined, so the loop
                // continues at once. savedImages and uploadImage change before the uploads end.
                CoroutineScope(Dispatchers.IO).launch {
                    uploadPhotoToStorage(
                        context = context,
                        photo = uri,
                        trackInfo = trackInfo,
                    )
                }
                Log.d("my", "Saved $uri, path: ${trackInfo.value.id}")
            }
            // Marks the loop done at the last index. With three URIs this happens at index 2,
            // whether or not any of them were uploaded. With an empty list it never runs, which is
            // why the check below also accepts an empty selection.
            if (index == selectImageUris.value.size - 1) {
                savedImages.value = true
            }
        }
        uploadImage.value = false
        // Toast and navigation wait for the update: updateTrack sets progressBar once the row is
        // written. They also need savedImages true, or no photos at all.
        update.invokeOnCompletion {
            // Runs on completion of the update job, including when it fails or is cancelled. If
            // either condition is false, nothing is shown and the screen stays put.
            if (mainViewModel.progressBar.value!! && (savedImages.value || selectImageUris.value.isEmpty())) {
                Toast.makeText(
                    context,
                    context.getString(R.string.text_saved),
                    Toast.LENGTH_SHORT,
                ).show()
                openTrack(trackId)
                allowEdit.value = true
            }
        }
    }
}
