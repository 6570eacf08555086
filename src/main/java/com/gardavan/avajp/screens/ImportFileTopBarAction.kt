/*
 * Renders the top bar's trailing actions: a spinner while an upload is in progress and a Save
 * button wired to ImportFileSubmitClick. Both read shared state objects, so the row recomposes as
 * sendInfo, title or importFile change.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.gardavan.avajp.data.SendingProgressData
import kotlinx.coroutines.CoroutineScope

class ImportFileTopBarAction(
    private val sendInfo: MutableState<SendingProgressData>,
    private val title: MutableState<String>,
    private val importFile: MutableState<Uri?>,
    private val allowSave: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val selectImageUris: MutableState<List<Uri>>,
    private val description: MutableState<String>,
    private val sport: MutableIntState,
    private val visible: MutableIntState,
    private val equipmentId: MutableIntState
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The spinner shows only while error is 0, process is 1 and return_id is still 0. Any
        // error or a set return_id hides it.
        if (sendInfo.value.error == 0 && sendInfo.value.process == 1 && sendInfo.value.return_id == 0) {
            CircularProgressIndicator()
        }
        // A new handler is built on each recomposition, which is harmless because it holds state
        // objects, not values. The button enables for any non-blank title with a file, but a one-
        // or two-character title still does nothing when tapped.
        TextButton(onClick = ImportFileSubmitClick(
            title,
            importFile,
            allowSave,
            scope,
            context,
            selectImageUris,
            description,
            sport,
            visible,
            equipmentId,
            sendInfo
        ), enabled = !(title.value.isBlank() || importFile.value == null)
        ) {
            Text("Save")
        }


    }
}
