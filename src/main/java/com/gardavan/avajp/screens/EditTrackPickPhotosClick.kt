/*
 * Click handler that opens the system photo picker limited to images. The picked URIs are not
 * returned here; the picker delivers them to the launcher's own result callback.
 */
package com.gardavan.avajp.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class EditTrackPickPhotosClick(
    private val multiPhotoPickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() {
        multiPhotoPickLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }
}
