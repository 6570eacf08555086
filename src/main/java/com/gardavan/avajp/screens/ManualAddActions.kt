/*
 * Renders the save action of the manual entry screen. It draws a progress spinner driven by
 * sendInfo and a save button. The button checks the title, distance and duration, uploads each
 * picked image, then starts ImportService with the entry's fields as extras. The caller owns all
 * the state passed in, and the button reads it when clicked. allowSave is cleared only once the
 * checks pass. manualStartDate turns the picked date and time into the UTC startDate extra.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.gardavan.avajp.data.SendingProgressData
import com.gardavan.avajp.repository.ImportService
import com.gardavan.avajp.utils.StorageUtil
import com.gardavan.avajp.utils.localDateToUTC
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun manualAddActions(
    sendInfo: MutableState<SendingProgressData>,
    title: MutableState<String>,
    distance: MutableState<String>,
    duration: MutableIntState,
    allowSave: MutableState<Boolean>,
    scope: CoroutineScope,
    selectImageUris: MutableState<List<Uri>>,
    context: Context,
    description: MutableState<String>,
    sport: MutableIntState,
    visible: MutableIntState,
    equipmentId: MutableIntState,
    climb: MutableState<String>,
    startDate: MutableState<String>,
    startTime: TimePickerState
) {
    // The spinner shows only while sendInfo holds error 0, process 1 and return_id 0 at the same
    // time.
    if (sendInfo.value.error != null && sendInfo.value.error == 0 && sendInfo.value.process == 1 && sendInfo.value.return_id == 0) {
        CircularProgressIndicator()
    }
    // enabled checks only the title and distance, with distance strictly above 0.1. onClick also
    // needs a duration above 60 seconds and accepts a distance equal to 0.1. A click that fails
    // these checks does nothing.
    TextButton(
        onClick = {
            if (title.value.length > 2 && distance.value.toFloat() >= 0.1f && duration.intValue > 60) {
                allowSave.value = false
                // Uploads run one after another inside the coroutine, each with "0" as the third
                // argument. The service is started only after the loop ends.
                scope.launch {
                    selectImageUris.value.forEach { imageUri ->
                        StorageUtil.uploadToStorage(
                            context,
                            imageUri,
                            "0"
                        )
                    }
                    // The service is started with type 2. A blank or non-numeric climb is sent as
                    // 0. startDate is sent as "yyyy-MM-dd HH:mm:ss" in UTC, see manualStartDate.
                    context.startService(
                        Intent(context, ImportService::class.java).putExtra("title", title.value)
                            .putExtra("description", description.value)
                            .putExtra("sport", sport.intValue)
                            .putExtra("visible", visible.intValue)
                            .putExtra("equipmentId", equipmentId.intValue)
                            .putExtra("time", duration.intValue)
                            .putExtra("distance", distance.value.toFloat())
                            .putExtra("climb", climb.value.toIntOrNull() ?: 0)
                            .putExtra(
                                "startDate",
                                manualStartDate(startDate.value, startTime.hour, startTime.minute)
                            )
                            .putExtra("type", 2)
                    )
                }
            }
        }, enabled = ((title.value.length > 2) && ((distance.value.toFloatOrNull() ?: 0f) > 0.1f)),
        content = {
            Icon(
                Icons.Outlined.Save,
                contentDescription = "Save",
            )
        }
    )
}

/**
 * Joins the picked "d.M.yyyy" date with the hour and minute into "yyyy-MM-dd HH:mm:00" in local
 * time, then turns it into UTC with localDateToUTC: "5.3.2024" at 7:05 gives "2024-03-05 07:05:00"
 * before the shift. A date that does not parse is passed on as it is.
 */
fun manualStartDate(startDate: String, hour: Int, minute: Int): String {
    // Any exception while parsing gives null, so the elvis returns the input unchanged.
    val date = try {
        SimpleDateFormat("d.M.yyyy", Locale.ROOT).parse(startDate)
    } catch (e: Exception) {
        null
    } ?: return startDate
    // Hour and minute are zero padded to two digits and seconds are always 00, so 14 and 9 give "
    // 14:09:00".
    return localDateToUTC(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date) + String.format(Locale.ROOT, " %02d:%02d:00", hour, minute))
}
