/*
 * Opens the system photo picker in multi-select mode and limits it to images; the launcher that
 * was passed in receives the chosen URIs.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

/** Launches the multi-photo picker for images only. */
class EditActivityPickPhotos(
    private val multiPhotoPickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {

    /**
     * Each call starts a new picker request.
     */
    override fun invoke() {
        multiPhotoPickLauncher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
            )
        )
    }
}
