/*
 * Submits an import in three steps. It moves the picked track into storage, then copies every
 * attached image, then starts ImportService with the form fields as intent extras. The track move
 * must succeed first. If it fails, nothing else runs, and the outcome is reported only through
 * sendInfo.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.gardavan.avajp.data.SendingProgressData
import com.gardavan.avajp.repository.ImportService
import com.gardavan.avajp.utils.StorageUtil

suspend fun importFileSubmit(
    context: Context,
    importFile: MutableState<Uri?>,
    selectImageUris: MutableState<List<Uri>>,
    title: MutableState<String>,
    description: MutableState<String>,
    sport: MutableIntState,
    visible: MutableIntState,
    equipmentId: MutableIntState,
    sendInfo: MutableState<SendingProgressData>
) {
    // Throws if importFile holds null, so callers must check it first, as ImportFileSubmitClick
    // does.
    val importFileRC = StorageUtil.checkAndMoveTrack(context, importFile.value!!)
    if (!importFileRC) {
        Log.e("my", "Failed move track")
        // copy keeps the other fields and overwrites only error and process. With a non-zero
        // error, the top bar's spinner stays hidden.
        sendInfo.value = sendInfo.value.copy(error = 56, process = 1)
        return
    }
    // Attached images are copied to storage before the import service starts
    selectImageUris.value.forEach { it ->
        StorageUtil.uploadToStorage(context, it, "0")
    }
    // The intent carries only the text and number fields plus a type of 1. The track and image
    // Uris are not put in it.
    val intent = Intent(context, ImportService::class.java)
    intent.putExtra("title", title.value)
        .putExtra("description", description.value)
        .putExtra("sport", sport.intValue)
        .putExtra("visible", visible.intValue)
        .putExtra("equipmentId", equipmentId.intValue)
        .putExtra("type", 1)

    // Called from a coroutine, but this returns as soon as the start request is made.
    context.startService(intent)
}
