/*
 * Must run in a coroutine. Stores the avatar version from the view model's AvatarProgress state in
 * settings, then deletes files in the app files directory whose names start with AVA; a null
 * listing deletes nothing.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.util.Log
import com.gardavan.avajp.AvatarProgress
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.repository.DataStoreManager

suspend fun saveAvatarVersion(settingsDataStore: DataStoreManager, viewModel: MainViewModel, context: Context) {
    settingsDataStore.saveIntSetting(DataStoreManager.AVATAR_VERSION, (viewModel.updateAvatarState.value as AvatarProgress).version)
    // Drop locally cached avatar files
    context.filesDir.listFiles()?.forEach {
        if (it.name.substring(0,3) == "AVA") it.delete()
    }
    Log.d("my", "Record version: ${(viewModel.updateAvatarState.value as AvatarProgress).version}")
}
