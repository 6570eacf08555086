/*
 * Copies a picked photo into app storage, then polls for the stored JPEG under filesDir/photos/tmp
 * and passes it to the view model once it exists.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.net.Uri
import android.util.Log

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.utils.StorageUtil

import java.io.File

import kotlinx.coroutines.delay

suspend fun uploadPhotoAndSend(photo: Uri, context: Context, viewModel: MainViewModel, activityId: Int?) {
    Log.d("my", "Upload photo: ${photo.path}")
    val photoFile = StorageUtil.uploadToStorage(context, photo, "tmp")
    // The expected path is filesDir/photos/tmp/ plus the value returned by uploadToStorage and
    // ".jpg".
    val file = File(File(context.filesDir.path + File.separator + "photos" + File.separator + "tmp" + File.separator), "$photoFile.jpg")
    // Wait for the uploaded file to appear, up to six attempts
    for (t in 1..6) {
        // Six waits of 600 ms allow up to 3.6 seconds. If the file never appears, the function
        // returns without sending anything.
        delay(600)
        if (file.exists()) {
            Log.d("file", "File: $file exist")
            // activityId must be non-null at this point, or the !! throws a NullPointerException.
            viewModel.sendPhoto(activityId!!, Uri.fromFile(file))
            return
        } else {
            Log.d("file", "File: $file NO! exist. Try $t")
        }
    }
}
