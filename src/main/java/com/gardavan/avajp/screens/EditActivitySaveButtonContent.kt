/*
 * Shows the Save text button of the edit screen's top app bar, which is enabled only while saving
 * is allowed, no request is in progress and no image upload is running. When tapped, it checks the
 * title length, then builds an ActivityData from the shared form states and hands it to the view
 * model. A title that fails the check shows a short toast with the given error text instead.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityData

/** Save action of the EditActivity top app bar; saves the activity if the title length is valid. */
class EditActivitySaveButtonContent(
    private val enableSave: MutableState<Boolean>,
    private val viewModel: MainViewModel,
    private val uploadImage: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val sport: MutableIntState,
    private val visible: MutableIntState,
    private val activityId: Int?,
    private val equipmentId: MutableIntState,
    private val context: Context,
    private val errorLength: String,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(p1: RowScope) {
        // All three conditions must hold together, so the button stays disabled whenever
        // progressBar or uploadImage is true.
        TextButton(
            enabled = (enableSave.value && !viewModel.progressBar.value && !uploadImage.value),
            content = { Text(stringResource(R.string.button_save)) },
            onClick = {
                if (title.value.length in 2..299) {
                    // The save flag is cleared before the request starts, which disables the
                    // button at once and blocks a second tap; the range 2..299 is inclusive, so a
                    // 1-character or 300-character title is rejected.
                    enableSave.value = false

                    // Build the activity data to save
                    val activityToSave = ActivityData(
                        title = title.value,
                        activity_id = activityId!!, // Use non-null activityId
                        description = description.value,
                        sport = sport.intValue,
                        access = visible.intValue,
                        equipment_id = equipmentId.intValue,
                    )
                    // The `activityId!!` above throws if activityId is null, so this button needs
                    // a non-null id to save.
                    viewModel.saveActivity(activityToSave)
                } else {
                    // Reached for any title shorter than 2 or longer than 299 characters;
                    // enableSave is not changed, so the user can edit the title and try again.
                    Toast.makeText(context, errorLength, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}
