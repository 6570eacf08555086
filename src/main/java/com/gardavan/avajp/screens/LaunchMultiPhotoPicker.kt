/*
 * Draws a small gap followed by a plus icon that opens the system visual media picker, limited to
 * images. The launcher is created by the caller, so the resulting list of Uris is handled by the
 * caller's callback.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed for combinedClickable, which is used here with only a click handler.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LaunchMultiPhotoPicker(multiPhotoPickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, @JvmSuppressWildcards List<Uri>>) {
    // Fixed 15 dp gap placed before the icon.
    Spacer(modifier = Modifier.size(15.dp))
    Icon(Icons.Rounded.Add, contentDescription = "More medias", modifier = Modifier.combinedClickable(
        onClick = {
            multiPhotoPickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    ))
}
