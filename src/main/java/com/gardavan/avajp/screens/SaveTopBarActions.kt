/*
 * Supplies the check button for a save screen's top bar. When the record is valid, it writes the
 * GPS points to a JSON file named after the start time and builds a track summary. In a coroutine
 * it then stores the track, saves the chosen access and sport as new defaults, uploads the
 * selected images under the new track id and, if auto-send is on, starts the send service. Invalid
 * data discards the in-progress track file with a message. Except when writing the points fails,
 * onClick runs without waiting for the coroutine.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.RecordModel
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.data.TrackPointData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.SendService
import com.gardavan.avajp.utils.StorageUtil
import com.gardavan.avajp.utils.saveGeoPoints
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveTopBarActions(
    private val validToSave: MutableState<Boolean>,
    private val context: Context,
    private val record: RecordModel,
    private val fileCurrentTrack: File,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val sport: MutableIntState,
    private val visible: MutableIntState,
    private val equipmentId: MutableIntState,
    private val scope: CoroutineScope,
    private val onClick: () -> Unit,
    private val noData: String,
    private val mainViewModel: MainViewModel,
    private val settingsDataStore: DataStoreManager,
    private val selectImageUris: MutableState<List<Uri>>) {

    // Content of the top app bar actions row
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // validToSave is read at click time, not at composition, and decides between saving and
        // discarding.
        TextButton(onClick = {
            if (validToSave.value) {
                // saveGeoPoints reports success as a Boolean; the file name comes from the record
                // start time, the same value stored as the track's startTime.
                val gpsData = saveGeoPoints(context, record.geoPoints, "${record.startTime}.json")
                if (gpsData) {
                    // The in-progress track file is removed only after the points were written, so
                    // a failed write keeps it.
                    fileCurrentTrack.delete()
                    // geoPoints holds segments of TrackPointData; the end time is the last point
                    // of the last segment, times 1000 to match startTime, since the speed formula
                    // divides their difference by 1000. An empty list or empty last segment makes
                    // this indexing throw.
                    val size = record.geoPoints.size - 1
                    val end_time =
                        (record.geoPoints[size] as ArrayList<TrackPointData>)[record.geoPoints[size]!!.size - 1].time.toLong() * 1000
                    // avgSpeed divides distance by the elapsed whole seconds (Long division),
                    // multiplies by 36 and truncates to tenths, e.g. 1000 over 200 s gives 5 * 36
                    // = 180, stored as 18.0; maxSpeed is scaled the same way, so 4.27 becomes
                    // 15.3.
                    val track = TrackItem(
                        null,
                        title.value,
                        description.value,
                        startTime = record.startTime,
                        endTime = end_time,
                        moveTime = record.moveTime,
                        distance = record.distance.toInt(),
                        avgSpeed = ((record.distance / ((end_time - record.startTime) / 1000) * 36f).toInt()) / 10f,
                        maxSpeed = ((record.maxSpeed * 36f).toInt()) / 10f,
                        climb = record.climb,
                        decline = record.decline,
                        sport = sport.intValue,
                        equipmentId = equipmentId.intValue,
                        visible = visible.intValue,
                        0
                    )
                    // onClick below runs right after this launch and does not wait for the insert,
                    // uploads or service start.
                    scope.launch {

                        // res is the id returned for the inserted track; it keys the image uploads
                        // and the id passed to the send service.
                        val res = mainViewModel.insertTrack(track)
                        // The chosen access and sport become the new defaults while the other
                        // current settings are kept; autoSend is read from this copy.
                        val setgSaved =
                            mainViewModel.mySettings.copy(defaultAccess = visible.intValue, defaultSport = sport.intValue)
                        Log.d("Save", "saved: $setgSaved, vis ${visible.intValue}, sport: ${sport.intValue}")
                        settingsDataStore.saveSettings(
                            mainViewModel.mySettings.copy(
                                defaultAccess = visible.intValue, defaultSport = sport.intValue
                            )
                        )
                        if (selectImageUris.value.isNotEmpty()) {
                            Log.d("my", "Last in insert: $res")
                            selectImageUris.value.forEach {
                                // Each selected image is uploaded with the new track id as text.
                                StorageUtil.uploadToStorage(context, it, res.toString())
                            }
                        }
                        if (setgSaved.autoSend) {
                            Log.d("Save", "Start send service")
                            val intent = Intent(context, SendService::class.java)
                            // The track built above has a null id, so it is sent as a copy
                            // carrying the database id.
                            intent.putExtra("data", track.copy(id = res.toInt()) as Serializable)
                            context.startService(intent)
                        }
                    }
                    onClick()
                } else {
                    // When writing the points fails, only an error toast is shown; onClick is not
                    // called and the track file stays.
                    Toast.makeText(
                        (context),
                        context.resources.getString(R.string.error_save_record),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {

                // Without valid data, the noData message is shown, the track file is discarded,
                // and onClick still runs.
                Toast.makeText((context), noData, Toast.LENGTH_SHORT).show()
                fileCurrentTrack.delete()
                onClick()

            }
        }, content = {
            Icon(imageVector = Icons.Filled.Check, contentDescription = null)
        })
    }
}
