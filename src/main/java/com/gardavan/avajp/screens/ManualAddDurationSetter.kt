/*
 * Parses the picked "H:M:S" string into total seconds, so "1:02:03" gives 3600 + 120 + 3 = 3723.
 * The received text is logged under the "date" tag.
 */
package com.gardavan.avajp.screens

import android.util.Log
import androidx.compose.runtime.MutableIntState

fun durationSetter(duration: MutableIntState): (String) -> Unit {
    return { durationString ->
        Log.d("date", "Returned duration: " + durationString)
        val durationTime = durationString.split(":")
        duration.intValue =
            (durationTime[0].toInt() * 60 * 60) + (durationTime[1].toInt() * 60) + durationTime[2].toInt()
    }
}
