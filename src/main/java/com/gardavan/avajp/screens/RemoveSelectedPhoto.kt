/*
 * Removes one URI from the photo selection and builds a new list without it. uploadImage is true
 * only for the length of the rebuild.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import java.io.File

// Removes a photo from the selection; local file copies are deleted as well.
internal class RemoveSelectedPhoto(
    private val uploadImage: MutableState<Boolean>,
    private val selectImageUris: MutableState<List<Uri>>,
    private val uri: Uri,
) : () -> Unit {
    override fun invoke() {
        uploadImage.value = true
        val temp = mutableListOf<Uri>()
        // Every entry equal to uri is dropped, so duplicates all go. For a file URI, the delete is
        // tried once per match.
        selectImageUris.value.forEach {
            if (it != uri) {
                temp.add(it)
            } else {
                if (uri.scheme == "file") {
                    try {
                        // A failed delete only returns false; the catch logs only exceptions
                        // thrown, such as a null path.
                        File(uri.path!!).delete()
                    } catch (e: Exception) {
                        Log.e("io", "Fail delete photo")
                    }
                }
            }
        }
        selectImageUris.value = temp.toList()
        selectImageUris.value = temp
        uploadImage.value = false
    }
}
