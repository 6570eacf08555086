/*
 * Fetches the followers list on an IO coroutine using the token from settings, writes it into
 * shared Compose state and holds followersLoading true while the request runs.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LoadFollowersAction(
	private val followersLoading: MutableState<Boolean>,
	private val settings: State<SettingsData>,
	private val followers: MutableState<List<FollowersData>>
) {
	operator fun invoke() {
		// Each call gets a fresh scope not tied to any lifecycle, so overlapping calls run
		// concurrently and the last one to finish sets the list.
		CoroutineScope(Dispatchers.IO).launch {
			try {
				followersLoading.value = true
				val response = RetrofitHelper.authService.getMyFollowers(settings.value.token)
				if (response.isSuccessful) {
					val answer = response.body()
					if (answer != null) {
						// The list is replaced only when the body reports error code 0; any other
						// code or a null body keeps the previous list.
						if (answer.error == 0) {
							followers.value = answer.followers
						}
					}
				}
				else
					response.errorBody()?.close()

				// The flag is cleared on both the normal and the exception path, so the spinner
				// cannot stay on.
				followersLoading.value = false
			} catch (ex: Exception) {
				android.util.Log.e("svhttp", "Error unsubscribe information", ex)
				followersLoading.value = false
			}
		}
	}

}
