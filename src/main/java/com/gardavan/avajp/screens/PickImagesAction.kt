/*
 * When invoked, opens the system visual media picker limited to images through the given launcher;
 * the chosen URIs come back as a list to that launcher's result callback.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

class PickImagesAction (
    private val multiPhotoPickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>
) : () -> Unit {

    override fun invoke() {
        multiPhotoPickLauncher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
            )
        )
    }
}
