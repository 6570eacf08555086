/*
 * Loads the signed-in athlete's statistics with the stored token and athlete id and writes the
 * result, or an error, into the screen's states. The loading flag is raised before the request and
 * lowered on every path except cancellation. Server error codes are mapped to string resource ids
 * in the error field, so after this call error holds a resource id rather than the server's code.
 */
package com.gardavan.avajp.screens

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.gardavan.avajp.R
import com.gardavan.avajp.data.LastActivityData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.StatisticsData
import com.gardavan.avajp.data.ThisWeek
import com.gardavan.avajp.repository.RetrofitHelper
import kotlinx.coroutines.CancellationException

suspend fun loadAthleteStatistics(
    loadingStatistic: MutableState<Boolean>,
    athleteStatistics: MutableState<StatisticsData>,
    settings : State<SettingsData>
){
    try {
        loadingStatistic.value = true
        val response = RetrofitHelper.authService.getAthleteStatistic(
            settings.value.token,
            settings.value.athleteId
        )
        if( response.isSuccessful) {
            val data: StatisticsData? = response.body()
            // A missing body changes nothing but the loading flag.
            if (data != null) {
                if (data.error == 0) {
                    athleteStatistics.value = data
                } else if (data.error == 402) {
                    // only the error code is replaced, the shown statistics stay
                    athleteStatistics.value = athleteStatistics.value.copy(error = R.string.error_token)
                } else {
                    athleteStatistics.value = athleteStatistics.value.copy(error = R.string.error_connect)
                    Log.d("my", "Get data failure")
                }
            }
        }else{
            // An HTTP failure replaces all statistics with empty parts, and the error body is
            // closed to release the response.
            athleteStatistics.value = StatisticsData(error = R.string.error_server,
                last_activity = LastActivityData(), this_week = ThisWeek())
            response.errorBody()?.close()
        }
        loadingStatistic.value = false
    } catch (e: CancellationException) {
        // Cancelled with its screen: the screen's states are left alone.
        throw e
    } catch (e: Exception) {
        Log.e("svhttp", e.toString())
        athleteStatistics.value = StatisticsData(error = R.string.error_connect,
            last_activity = LastActivityData(), this_week = ThisWeek())
        loadingStatistic.value = false
    }
}
