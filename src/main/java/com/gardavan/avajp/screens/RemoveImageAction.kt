/*
 * Removes one image URI from the selected-images state by rebuilding the list without it; when the
 * removed URI uses the file scheme, its local file is also deleted.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

class RemoveImageAction(
    private val selectImageUris: MutableState<List<Uri>>,
    private val imageUrl: Uri?
) : () -> Unit {


    override fun invoke() {
        val remainingUris = mutableListOf<Uri>()

        selectImageUris.value.forEach {
            if (it != imageUrl)
                remainingUris.add(it) else if (imageUrl?.scheme == "file")
                File(imageUrl.path!!).delete()
        }

        selectImageUris.value = remainingUris.toList()
        selectImageUris.value = remainingUris
    }
}
