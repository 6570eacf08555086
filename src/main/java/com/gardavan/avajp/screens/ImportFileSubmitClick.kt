/*
 * Click handler for the Save button. It checks the form, turns allowSave off and runs
 * importFileSubmit in the given scope. It holds the state objects themselves, so it reads their
 * current values at click time.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.gardavan.avajp.data.SendingProgressData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ImportFileSubmitClick(
    private val title: MutableState<String>,
    private val importFile: MutableState<Uri?>,
    private val allowSave: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val selectImageUris: MutableState<List<Uri>>,
    private val description: MutableState<String>,
    private val sport: MutableIntState,
    private val visible: MutableIntState,
    private val equipmentId: MutableIntState,
    private val sendInfo: MutableState<SendingProgressData>
) : Function0<Unit> {
    override fun invoke() {
        // Needs a title of at least three characters and a chosen file. Otherwise the click
        // silently does nothing.
        if (title.value.length > 2 && importFile.value != null) {
            // Set before the coroutine starts, so allowSave is already false when invoke returns.
            // Nothing here sets it back to true.
            allowSave.value = false
            scope.launch {
                importFileSubmit(
                    context, importFile, selectImageUris, title, description,
                    sport, visible, equipmentId, sendInfo
                )

            }
        }
    }

}
