/*
 * Loads the user's follows on an IO coroutine and writes them into Compose state. The loading flag
 * goes up, the request carries the stored token, and the list is replaced only on a successful
 * reply whose error code is 0.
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

fun loadFollows(
    followsLoading: MutableState<Boolean>,
    settings: State<SettingsData>,
    follows: MutableState<List<FollowersData>>,
) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            followsLoading.value = true
            val response = RetrofitHelper.authService.getMyFollows(settings.value.token)
            if (response.isSuccessful) {
                response.body()?.let { data ->
                    if (data.error == 0) {
                        follows.value = data.follows
                    }
                }
            } else {
                // On a failed reply, closes the unused error body and leaves the list as it was.
                response.errorBody()?.close()
            }
            followsLoading.value = false
        } catch (e: Exception) {
            Log.e("svhttp", "Error unsubscribe information", e)
            // Also cleared here, so a thrown request does not leave the loading flag raised.
            followsLoading.value = false
        }
    }
}
