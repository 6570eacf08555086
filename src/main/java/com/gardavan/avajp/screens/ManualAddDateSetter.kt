/*
 * Builds a handler that logs the picked date string and stores it unchanged; manualStartDate
 * expects "d.M.yyyy".
 */
package com.gardavan.avajp.screens

import android.util.Log
import androidx.compose.runtime.MutableState

fun startDateSetter(startDate: MutableState<String>): (String) -> Unit {
    return { startDateString ->
        Log.d("date", "Returned: " + startDateString)
        startDate.value = startDateString
    }
}
