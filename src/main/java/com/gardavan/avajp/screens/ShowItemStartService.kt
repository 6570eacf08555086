/*
 * Click handler for the upload button. The track is read at click time and attached under the
 * extra key "data", so the service gets it in its start intent; putExtra here needs TrackItem to
 * be Parcelable or Serializable.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.repository.SendService

/** Starts [SendService] with the current track and locks editing fields. */
internal class ShowItemStartService(
    private val context: Context,
    private val trackInfo: State<TrackItem>,
    private val allowEdit: MutableState<Boolean>,
    private val currentSettings: State<SettingsData>,
    private val onClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        Log.d("my", "Starting service")
        context.startService(
            Intent(
                context, SendService::class.java
            ).putExtra("data", trackInfo.value)
        )
        Log.d("my", "Starting service 2")
        // Editing is switched off as soon as startService returns, whatever the service does
        // later.
        allowEdit.value = false
        // With autoDelete set, onClick follows at once, before any result from the service.
        if (currentSettings.value.autoDelete) onClick()
    }
}
