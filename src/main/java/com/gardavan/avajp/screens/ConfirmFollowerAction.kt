/*
 * Confirms one follower when invoked as a click handler. It starts a coroutine on the IO
 * dispatcher, sets the progress flag to true and sends the token and the athlete id to
 * confirmFollower. On a reply with error 0 it sets role 1 on every list entry with that athlete
 * id. The flag goes back to false after a success, an error code, an HTTP failure or an exception.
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

// Confirms a follower and gives the matching entries in the list role 1.
internal class ConfirmFollowerAction(
    private val confirmProgress: MutableState<Boolean>,
    private val item: FollowersData,
    private val settings: State<SettingsData>,
    private val followers: MutableState<List<FollowersData>>
) : () -> Unit {

    override operator fun invoke() {
        launchConfirm()
    }

    private fun launchConfirm() {
        // Each call makes a new scope that nothing cancels, so the request keeps running even if
        // the screen goes away.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                confirmProgress.value = true
                val response =
                    RetrofitHelper.authService.confirmFollower(settings.value.token, item.athlete_id)
                if (response.isSuccessful) {
                    // A successful response with no body changes nothing, but the flag is still
                    // reset below.
                    response.body()?.let { loginBody ->
                        if (loginBody.error != 0) {
                            Log.d("svhttp", "Confirm: ${item.athlete_id} = ${loginBody.error}")
                        } else {
                            // Entries are changed in place and followers.value gets no new list,
                            // unlike in KickFollowerAction.
                            for (follower in followers.value) {
                                if (follower.athlete_id == item.athlete_id) {
                                    follower.role = 1
                                }
                            }
                        }
                    }
                } else {
                    // Closing the unread error body frees its connection resources.
                    response.errorBody()?.close()
                }
                confirmProgress.value = false
            } catch (e: Exception) {
                Log.e("svhttp", "Error unsubscribe information", e)
                // The reset is repeated here so the spinner stops when the call throws.
                confirmProgress.value = false
            }
        }
    }

}
