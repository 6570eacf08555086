/*
 * Sends kickFollower for one follower with the saved token. When the server answers with error 0,
 * followers is replaced by removeAthleteList's result. unsubscribeProgress is raised while the
 * request runs and lowered on every path that reaches its end. It is built per item and runs as a
 * plain () -> Unit, so it can be passed straight to a click handler.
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

/**
 * Removes item as a follower on the server, then drops it from the local list.
 */
internal class UnsubscribeFollowerAction(
	private val unsubscribeProgress: MutableState<Boolean>,
	private val item: FollowersData,
	private val settings: State<SettingsData>,
	private val followers: MutableState<List<FollowersData>>
) : () -> Unit {
	override fun invoke() {
		// Each call creates a new scope on the IO dispatcher that is not tied to any screen's
		// lifecycle, so the state writes below happen on a background thread.
		CoroutineScope(Dispatchers.IO).launch {
			try {
				unsubscribeProgress.value = true
				val response = RetrofitHelper.authService.kickFollower(settings.value.token, item.athlete_id)
				// On a non-2xx answer, only the error body is closed. A 2xx answer with no body
				// also changes nothing but the progress flag.
				if (response.isSuccessful) {
					val data = response.body()
					if (data != null) {
						// A nonzero error code is only logged; the local list is kept as is.
						if (data.error != 0) {
							android.util.Log.d("svhttp", "Unsubscribe: ${item.athlete_id} = ${data.error}")
						} else {
							// Assigning value, rather than editing entries, lets observers of
							// followers see the removal.
							followers.value = removeAthleteList(followers.value, item.athlete_id)
						}
					}
				} else
					response.errorBody()?.close()

				unsubscribeProgress.value = false
			} catch (ex: Exception) {
				android.util.Log.e("svhttp", "Error unsubscribe information", ex)
				// Also cleared on exception, so the progress state never stays true.
				unsubscribeProgress.value = false
			}
		}
	}

}
