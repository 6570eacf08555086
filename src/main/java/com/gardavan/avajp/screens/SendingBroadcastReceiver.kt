/*
 * Receives progress broadcasts and puts their three integer extras into a Compose state holder, so
 * the UI observing sendInfo recomposes with each update.
 */
package com.gardavan.avajp.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.compose.runtime.MutableState

import com.gardavan.avajp.data.SendingProgressData

class SendingBroadcastReceiver (
    private val sendInfo: MutableState<SendingProgressData>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        intent.let {
            // Any extra that is absent reads as 0.
            val process =  it.getIntExtra("process", 0)
            val error = it.getIntExtra("error", 0)
            val activityId = it.getIntExtra("activity_id", 0)

            Log.d("my_broad", "Broadcast error: $error, $activityId, process: $process")

            // A new object replaces the value, which triggers recomposition; the order passed is
            // error, process, activity id.
            sendInfo.value = SendingProgressData(error, process, activityId)
        }
    }
}
