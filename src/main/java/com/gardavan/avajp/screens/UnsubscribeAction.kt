/*
 * Unsubscribes from one athlete on an IO coroutine and holds unsubscribeProgress true while the
 * request runs. It updates the shared follows list only when the server answers with error code 0.
 * The instance is itself a () -> Unit, so it can be passed straight in as a click handler.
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

class UnsubscribeAction(
    private val unsubscribeProgress: MutableState<Boolean>,
    private val item: FollowersData,
    private val settings: State<SettingsData>,
    private val follows: MutableState<List<FollowersData>>,
) : () -> Unit {
    override fun invoke() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                unsubscribeProgress.value = true
                val response = RetrofitHelper.authService.unsubscribe(settings.value.token, item.athlete_id)
                if (response.isSuccessful) {
                    response.body()?.let { data ->
                        if (data.error != 0) {
                            Log.d("svhttp", "Unsubscribe: ${item.athlete_id} = ${data.error}")
                        } else {
                            // follows.value is read after the response arrives, so the new list is
                            // built from the list as it is at that moment.
                            follows.value = removeAthleteList(follows.value, item.athlete_id)
                        }
                    }
                } else {
                    response.errorBody()?.close()
                }
                unsubscribeProgress.value = false
            } catch (e: Exception) {
                Log.e("svhttp", "Error unsubscribe information", e)
                unsubscribeProgress.value = false
            }
        }
    }
}
