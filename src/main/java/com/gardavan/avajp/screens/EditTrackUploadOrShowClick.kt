/*
 * Decides what a single button press does with a track. The click reads the activityId holder each
 * time it runs. Zero raises sending and starts SendService with the current TrackItem. Any other
 * value is handed to showActivity. EditTrackUploadOrShowLabel reads the same two holders, so the
 * button's label follows whatever this handler or another writer stores there.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.repository.SendService

// Uploads the track when it has no activity yet, otherwise opens the existing activity.
internal class EditTrackUploadOrShowClick(
    private val activityId: MutableIntState,
    private val sending: MutableState<Boolean>,
    private val context: Context,
    private val trackInfo: State<TrackItem>,
    private val showActivity: (id: Int) -> Unit,
) : () -> Unit {
    /**
     * Zero means no activity exists yet, so the track is sent. Any other id is passed to
     * showActivity.
     */
    override fun invoke() {
        // The holder is read at press time rather than captured at construction, so a later change
        // to the id switches the action.
        if (activityId.intValue == 0) {
            // Set before the service starts so the button disables itself and shows a spinner
            // while sending.
            sending.value = true
            // The whole track goes in the "data" extra, so TrackItem must be a type putExtra
            // accepts.
            context.startService(
                Intent(
                    context,
                    SendService::class.java,
                ).putExtra("data", trackInfo.value),
            )
        } else {
            showActivity(activityId.intValue)
        }
    }
}
