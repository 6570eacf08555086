/*
 * Suspending helper that uploads one photo through StorageUtil, passing the track id as a string.
 * The id is read from trackInfo when the call runs.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.State

import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.utils.StorageUtil

internal suspend fun uploadPhotoToStorage(
    context: Context,
    photo: Uri,
    trackInfo: State<TrackItem>,
) {
    StorageUtil.uploadToStorage(
        context,
        photo,
        "${trackInfo.value.id}",
    )
}
