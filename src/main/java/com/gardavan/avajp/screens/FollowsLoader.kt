/*
 * Fetches the follows list for a profile into shared Compose state and sets a loading flag while
 * the request runs. The signed-in athlete's own profile uses getMyFollows, and any other profile
 * uses getAthleteFollows. follows changes only on a success answer with error 0; otherwise the
 * previous list stays.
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

internal class FollowsLoader(
    private val followsLoading: MutableState<Boolean>,
    private val athleteId: Int?,
    private val settingsDelegate: State<SettingsData>,
    private val follows: MutableState<List<FollowersData>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The request runs in a new scope on Dispatchers.IO, so invoke returns once the job is
        // launched. followsLoading turning false marks the end.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                followsLoading.value = true

                val authService = RetrofitHelper.authService

                // The own profile uses a dedicated endpoint
                val response = if (athleteId != null && settingsDelegate.value.athleteId == athleteId) {
                    authService.getMyFollows(apiKey = settingsDelegate.value.token)
                } else {
                    // If athleteId is null, the own-profile test fails and !! throws here. The
                    // catch logs this and clears followsLoading, and follows is left unchanged.
                    authService.getAthleteFollows(
                        apiKey = settingsDelegate.value.token,
                        athleteId = athleteId!!
                    )
                }

                if(response.isSuccessful){
                    val answer = response.body()
                    if(answer != null){
                        if(answer.error == 0){
                            follows.value = answer.follows
                        }
                    }
                } else {
                    val errorBody = response.errorBody()
                    errorBody?.close()
                }
                followsLoading.value = false
            } catch (e:Exception){
                Log.e("svhttp", "Error unsubscribe information", e)
                followsLoading.value = false
            }
        }
    }
}
