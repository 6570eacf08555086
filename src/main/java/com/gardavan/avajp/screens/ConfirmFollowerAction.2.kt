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
 * Confirms item as a follower on the server, then marks matching local entries with role 1.
 */
internal class ConfirmFollowerAction(
	private val confirmProgress: MutableState<Boolean>,
	private val item: FollowersData,
	private val settings: State<SettingsData>,
	private val followers: MutableState<List<FollowersData>>
) : () -> Unit {
	override fun invoke() {
		CoroutineScope(Dispatchers.IO).launch {
			try {
				confirmProgress.value = true
				val response = RetrofitHelper.authService.confirmFollower(settings.value.token, item.athlete_id)
				if (response.isSuccessful) {
					val data = response.body()
					if (data != null) {
						// A nonzero error code is only logged; the local list is left unchanged.
						if (data.error != 0) {
							android.util.Log.d("svhttp", "Confirm: ${item.athlete_id} = ${data.error}")
						} else {
							// Entries are changed in place: every entry with this athlete_id gets
							// role 1, and followers keeps the same list.
							for (fol in followers.value)
								if (fol.athlete_id == item.athlete_id)
									fol.role = 1
						}
					}
				} else
					response.errorBody()?.close()

				confirmProgress.value = false
			} catch (ex: Exception) {
				android.util.Log.e("svhttp", "Error unsubscribe information", ex)
				// Also cleared on exception, so the progress state never stays true.
				confirmProgress.value = false
			}
		}
	}

}
