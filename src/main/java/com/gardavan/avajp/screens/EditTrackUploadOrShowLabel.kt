/*
 * Draws the label of the upload-or-show button inside its row. It reads activityId and sending
 * during composition, so Compose redraws it whenever either holder changes. Once the id is
 * non-zero, sending is ignored and only the show text appears. While uploading, the spinner is
 * limited to 24 dp wide.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.gardavan.avajp.R

@Composable
internal fun RowScope.EditTrackUploadOrShowLabel(
    activityId: MutableIntState,
    sending: MutableState<Boolean>,
) {
    // Mirrors EditTrackUploadOrShowClick. A zero activity id means upload, with a 24 dp spinner while
    // sending is true. Any other id means show.
    if (activityId.intValue == 0) {
        if (sending.value) CircularProgressIndicator(
            modifier = Modifier.width(24.dp),
        ) else Text(stringResource(R.string.button_upload))
    } else {
        Text(stringResource(R.string.button_show))
    }
}
