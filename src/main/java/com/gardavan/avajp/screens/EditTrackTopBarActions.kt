/*
 * Draws the action buttons of the edit screen's top bar. While activityId is -1 it shows a
 * spinner, and otherwise a button to upload or show the activity. A save button follows in both
 * cases. Each click handler is an object built from the same state holders the form edits, so it
 * reads the values current at click time. The spinner branch also turns editing off and, with
 * autoDelete on, opens the profile.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.net.Uri

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem

@Composable
internal fun RowScope.EditTrackTopBarActions(
    activityId: MutableIntState,
    allowEdit: MutableState<Boolean>,
    currentSettings: State<SettingsData>,
    openProfile: () -> Unit,
    sending: MutableState<Boolean>,
    context: Context,
    trackInfo: State<TrackItem>,
    showActivity: (id: Int) -> Unit,
    mainViewModel: MainViewModel,
    title: MutableState<String>,
    description: MutableState<String>,
    sport: MutableIntState,
    visible: MutableIntState,
    uploadImage: MutableState<Boolean>,
    selectImageUris: MutableState<List<Uri>>,
    savedImages: MutableState<Boolean>,
    openTrack: (trackId: Int?) -> Unit,
    trackId: Int?,
) {
    // -1 means the track is still being sent
    if (activityId.intValue == -1) {
        // The width is fixed at 24.dp so the spinner fits the space a button would take in the
        // bar.
        CircularProgressIndicator(
            modifier = Modifier.width(24.dp),
        )
        // Runs once when activityId turns -1, not on each recomposition during sending. With
        // autoDelete set, the profile is opened.
        LaunchedEffect(activityId.intValue) {
            allowEdit.value = false
            if (currentSettings.value.autoDelete) {
                openProfile()
            }
        }
    } else {
        // Disabled while sending is true, so a second tap can't start another upload. The label
        // component reads the same activityId and sending state.
        TextButton(
            onClick = EditTrackUploadOrShowClick(
                activityId = activityId,
                sending = sending,
                context = context,
                trackInfo = trackInfo,
                showActivity = showActivity,
            ),
            enabled = !sending.value,
            content = {
                EditTrackUploadOrShowLabel(
                    activityId = activityId,
                    sending = sending,
                )
            },
        )
    }

    // Always shown, even while sending, so edits can be saved during an upload.
    TextButton(
        onClick = EditTrackSaveClick(
            mainViewModel = mainViewModel,
            trackInfo = trackInfo,
            title = title,
            description = description,
            sport = sport,
            visible = visible,
            activityId = activityId,
            uploadImage = uploadImage,
            selectImageUris = selectImageUris,
            savedImages = savedImages,
            context = context,
            openTrack = openTrack,
            trackId = trackId,
            allowEdit = allowEdit,
        ),
        content = { Text(stringResource(R.string.button_save_edit)) },
    )
}
