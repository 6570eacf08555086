/*
 * Sends an unsubscribe request on an IO coroutine when clicked, with unsubscribeProgress set to
 * true while it runs. The request uses the token from settings and the item's athlete_id. Only a
 * successful response whose body reports error 0 replaces follows with removeAthleteList's result.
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

private class UnsubscribeClick(
    private val unsubscribeProgress: MutableState<Boolean>,
    private val item: FollowersData,
    private val settings: State<SettingsData>,
    private val follows: MutableState<List<FollowersData>>
) : () -> Unit {
    override fun invoke() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                unsubscribeProgress.value = true
                RetrofitHelper.authService.unsubscribe(
                    settings.value.token, item.athlete_id
                ).takeIf { resp ->
                    if (resp.isSuccessful) resp.body()?.let {
                        // A non-zero error code is logged and counts as failure, so follows stays
                        // unchanged.
                        if (it.error == 0) true else {
                            Log.d("svhttp", "Unsubscribe: " + item.athlete_id + " = " + it.error)
                            false
                        }
                    } ?: false
                    else {
                        // The unread error body is closed before the response counts as failed.
                        resp.errorBody()?.close()
                        false
                    }
                }?.also { _ ->
                    follows.value = removeAthleteList(follows.value, item.athlete_id)
                }
                unsubscribeProgress.value = false
            } catch (ex: Exception) {
                Log.e("svhttp", "Error unsubscribe information", ex)
                // An exception also clears the progress flag, so the spinner does not stay shown.
                unsubscribeProgress.value = false
            }
        }
    }
}
