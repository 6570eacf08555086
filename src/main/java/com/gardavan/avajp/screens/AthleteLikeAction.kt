/*
 * Sends a like for one activity when the like control is tapped, then copies the server's answer
 * into Compose state. AthleteLikeAction is the click handler. It drops repeat likes, taps made
 * while a request is in flight, and likes of the athlete's own activity. It then calls toggleLike
 * on an IO coroutine. toggleLike sets loadingLike for the duration of the call and, on success,
 * updates both the ActivityData item and the liked and itemLike states. Any failure ends in a
 * toast shown on the main thread.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AthleteLikeAction(
    private val liked: MutableState<Boolean>,
    private val loadingLike: MutableState<Boolean>,
    private val item: ActivityData,
    private val athleteId: Int?,
    private val settings: State<SettingsData>,
    private val context: Context,
    private val itemLike: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Nothing here ever removes a like: once liked is true, further taps do nothing.
        if (!liked.value && !loadingLike.value) {
            // An athlete cannot like their own activity
            if (athleteId == null || item.athlete_id != athleteId) {
                // The request runs on Dispatchers.IO so it does not block the UI thread.
                CoroutineScope(Dispatchers.IO).launch {
                    toggleLike(loadingLike, settings, item, context, itemLike, liked)
                }
            }
        }
    }
}

/**
 * Sends the like. On success the item is marked liked and keeps the server's new total, which is
 * shown; a failure shows a toast and leaves the like as it was.
 */
suspend fun toggleLike(
    loadingLike: MutableState<Boolean>,
    settings: State<SettingsData>,
    item: ActivityData,
    context: Context,
    itemLike: MutableIntState,
    liked: MutableState<Boolean>
) {
    loadingLike.value = true
    // error is 0 on success, otherwise a string resource id. For example, an HTTP 500 gives
    // error_server and a 200 reply whose error field is 1 gives error_unknown.
    val error = try {
        val response = RetrofitHelper.authService.addLike(settings.value.token, item.activity_id)
        val data = response.body()
        if (!response.isSuccessful) {
            // The unread error body is closed so its connection is released.
            response.errorBody()?.close()
            R.string.error_server
        } else if (data != null && data.error == 0) {
            item.like = true
            item.like_count = data.total
            liked.value = true
            itemLike.intValue = data.total
            0
        } else R.string.error_unknown
    } catch (e: Exception) {
        Log.e("svhttp", "Error like", e)
        R.string.error_connect
    }
    // The catch above turns every exception into an error code, so this line always runs and the
    // control stops showing its spinner.
    loadingLike.value = false
    // A Toast must be shown from the main thread.
    if (error != 0) withContext(Dispatchers.Main) {
        Toast.makeText(context, context.getString(error), Toast.LENGTH_SHORT).show()
    }
}
