/*
 * Click handler that opens the system photo picker, limited to images, through a launcher the
 * caller creates and registers.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class PickImagesClick(
    private val multiPhotoPickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once; the picked URIs arrive in the callback registered with the
        // launcher, not here.
        multiPhotoPickLauncher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly,
            ),
        )
    }
}
