package com.gardavan.avajp.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.utils.StorageUtil

/** Uploads a single picked photo for the current track via [StorageUtil]. */
internal suspend fun uploadPhoto(
            context: Context,
            uri: Uri,
            trackInfo: State<TrackItem>
        ) {
            // The track id as text is the storage target, shared by all photos of a track.
            StorageUtil.uploadToStorage(context, uri, trackInfo.value.id.toString())
        }
