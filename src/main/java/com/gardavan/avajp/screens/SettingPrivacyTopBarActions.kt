/*
 * Supplies the top-bar Save button for the privacy settings screen. On click it reads the six
 * caller-owned setting states, packs them into one PrivacyData and passes it to saveAthletePrivacy
 * on the view model. The button's enabled flag is enableSave. A click sets that flag to false
 * before saving and sets it back to true only when the view model's privacy state shows no error
 * and endReached.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.PrivacyData

/**
 * This class only reads the setting states, and enableSave is the one state it writes.
 */
internal class SettingPrivacyTopBarActions(
    private val enableSave: MutableState<Boolean>,
    private val viewModel: MainViewModel,
    private val context: Context,
    private val hideRadius: MutableFloatState,
    private val hideLat: MutableDoubleState,
    private val hideLon: MutableDoubleState,
    private val hideStart: MutableFloatState,
    private val hideMap: MutableState<Boolean>,
    private val allowSubscribe: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // toInt truncates the float radius and start values toward zero, so 250.9 is sent as 250
        // and -0.5 as 0.
        TextButton(
            onClick = {
                enableSave.value = false
                viewModel.saveAthletePrivacy(
                    PrivacyData(
                        hide_radius = hideRadius.floatValue.toInt(),
                        hide_lat = hideLat.doubleValue,
                        hide_lon = hideLon.doubleValue,
                        hide_map = hideMap.value,
                        hide_start = hideStart.floatValue.toInt(),
                        allow_subscribe = allowSubscribe.value
                    )
                )
                // Re-enable saving only once the privacy state reports a finished, error-free load
                if (viewModel.getPrivacyState.value.error == null
                    && viewModel.getPrivacyState.value.endReached
                ) {
                    // The text comes from context resources because this runs in a click callback,
                    // where the composable stringResource cannot be called.
                    Toast.makeText(
                        context,
                        context.resources.getString(R.string.text_saved),
                        Toast.LENGTH_SHORT
                    ).show()
                    // If the check fails, enableSave stays false and the button remains disabled
                    // until other code sets it back.
                    enableSave.value = true
                }
            },
            content = {
                Text(text = stringResource(id = R.string.text_save))
            },
            enabled = enableSave.value
        )
    }
}
