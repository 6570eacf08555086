/*
 * Removes one follower when invoked as a click handler. It starts an IO coroutine, holds the
 * progress flag true during kickFollower and, on error 0, puts the result of removeAthleteList
 * into followers. Any other outcome leaves the list as it was and only logs or closes the error
 * body. The flag is reset on every path.
 */
package com.gardavan.avajp.screens

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Removes a follower on the server and then from the shown list.
internal class KickFollowerAction(
    private val unsubscribeProgress: MutableState<Boolean>,
    private val item: FollowersData,
    private val settings: State<SettingsData>,
    private val followers: MutableState<List<FollowersData>>
) : () -> Unit {

    override operator fun invoke() {
        launchKick()
    }

    private fun launchKick() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                unsubscribeProgress.value = true
                val response =
                    RetrofitHelper.authService.kickFollower(settings.value.token, item.athlete_id)
                if (response.isSuccessful) {
                    // A null body skips the update, and the flag is still cleared afterwards.
                    response.body()?.let { answer ->
                        if (answer.error != 0) {
                            Log.d("svhttp", "Unsubscribe: ${item.athlete_id} = ${answer.error}")
                        } else {
                            // Assigning a new list to value, rather than changing entries in
                            // place, lets Compose readers of followers see the removal.
                            followers.value = removeAthleteList(followers.value, item.athlete_id)
                        }
                    }
                } else {
                    response.errorBody()?.close()
                }
                unsubscribeProgress.value = false
            } catch (e: Exception) {
                Log.e("svhttp", "Error unsubscribe information", e)
                // This is repeated in the catch so an exception cannot leave the spinner running.
                unsubscribeProgress.value = false
            }
        }
    }

}
