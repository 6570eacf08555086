/*
 * Click handler for the save button. It copies the track with the title, description, sport and
 * visibility read from the screen states at click time, passes the copy to the view model, and
 * starts one background upload for each picked photo whose Uri is not a file Uri.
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

/** Saves the edited fields, uploads newly picked photos and shows a confirmation
 * toast. Does nothing unless `moveTime > 1`. */
internal class ShowItemSaveClick(
                private val trackInfo: State<TrackItem>,
                private val mainViewModel: MainViewModel,
                private val title: MutableState<String>,
                private val description: MutableState<String>,
                private val sport: MutableIntState,
                private val visible: MutableIntState,
                private val selectImageUris: MutableState<List<Uri>>,
                private val context: Context
            ) : () -> Unit {
                override fun invoke() {
                if (trackInfo.value.moveTime> 1) {
                // activityId is copied from the same track, so a save leaves it unchanged.
                mainViewModel.updateTrack(
                    trackInfo.value.copy(
                        title = title.value,
                        description = description.value,
                        sport = sport.intValue,
                        visible = visible.intValue,
                        activityId = trackInfo.value.activityId
                    )
                )
                    for (e in selectImageUris.value) {
                        // File-scheme entries are skipped, so only Uris with other schemes, such
                        // as the content Uris the picker returns, are uploaded.
                        if(e.scheme != "file") {
                            // Each upload runs in its own new scope on the IO dispatcher, so the
                            // loop and the toast go on without waiting, and uploadPhoto reads the
                            // track id only when it runs.
                            CoroutineScope(Dispatchers.IO).launch {
                                uploadPhoto(context, e, trackInfo)
                            }
                            Log.d("my", "Saved $e, path: ${trackInfo.value.id}")
                        }
                    }
                    // The toast appears once the save is requested and the uploads are started,
                    // not after they finish.
                    Toast.makeText(context,context.getString(R.string.text_saved),Toast.LENGTH_SHORT).show()
            }
        }
}
