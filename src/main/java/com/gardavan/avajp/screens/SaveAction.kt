/*
 * Save button for a top bar that packs the screen's edited fields into one AthleteData and hands
 * it to the view model. Each field is read from its state holder at click time, and the athlete id
 * comes from the stored settings rather than from any edited field. Right after the save call, the
 * view model's athlete state decides whether a short saved toast appears. The button stays
 * disabled while enableSave is false.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.GetAthleteState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.SettingsData

@Composable
fun RowScope.SaveAction(
    enableSave: MutableState<Boolean>,
    viewModel: MainViewModel,
    firstname: MutableState<String>,
    lastname: MutableState<String>,
    birthday: MutableState<String>,
    gender: MutableIntState,
    about: MutableState<String>,
    locationId: MutableIntState,
    allowSubscribe: MutableState<Boolean>,
    allowNotification: MutableState<Boolean>,
    context: Context,
    settings: State<SettingsData>
) {
    TextButton(
        {
            viewModel.saveAthleteData(
                AthleteData(
                    athlete_id = settings.value.athleteId,
                    firstname = firstname.value,
                    lastname = lastname.value,
                    location_id = locationId.intValue,
                    gender = gender.intValue,
                    birthday = birthday.value,
                    allow_subscribe = allowSubscribe.value,
                    newsletter = allowNotification.value,
                    about = about.value
                )
            )
            Log.d("my", "About: ${about.value}")
            // The toast shows only when the state read at this moment has no error and endReached
            // is true; a state of any other type fails the cast.
            if ((viewModel.getAthleteState.value as GetAthleteState).error == null
                && (viewModel.getAthleteState.value as GetAthleteState).endReached)
                Toast.makeText(context, context.resources.getString(R.string.text_saved), Toast.LENGTH_SHORT).show()
        },
        enabled = enableSave.value
    ) { Text(stringResource(R.string.text_saveChangesButton)) }
}
