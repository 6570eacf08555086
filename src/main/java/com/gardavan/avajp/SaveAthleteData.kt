/*
 * Marks getAthleteState as loading, sends the profile with newToken through saveAthlete, then
 * records the outcome there with isLoading false and endReached true. The HTTP status, the body's
 * error code and the exception type each pick a string resource. Only a body error of 0 writes the
 * settings.
 */
package com.gardavan.avajp

import android.util.Log
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.IOException

/**
 * Sends the edited athlete profile to the server and, on success, stores the
 * new display name in the local settings.
 */
suspend fun MainViewModel.saveAthleteDataInBackground(athleteData: AthleteData) {
    // The two flags are sent as 1 or 0, so allow_subscribe true goes out as 1 and false as 0.
    val allowSub = if (athleteData.allow_subscribe) 1 else 0
    val newsletter = if (athleteData.newsletter) 1 else 0

    try {
        getAthleteState.value = getAthleteState.value.copy(isLoading = true)
        val response = RetrofitHelper.authService.saveAthlete(
            newToken,
            athleteData.firstname,
            athleteData.lastname,
            athleteData.about,
            athleteData.birthday,
            athleteData.gender,
            athleteData.location_id,
            allowSub,
            newsletter
        )

        if (response.isSuccessful) {
            // A successful response with no body matches no branch, so getAthleteState keeps
            // isLoading true.
            response.body()?.let { resp ->
                when (resp.error) {
                    0 -> {
                        Log.d("svhttp", "Success request for save athlete, no error")
                        // Only isLoading and endReached change here, so the copy keeps any error
                        // value the state already held.
                        getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true)

                        // Store the new display name in the local settings.
                        datastore.saveSettings(
                            mySettings.copy(
                                athleteName = "${athleteData.firstname} ${athleteData.lastname}"
                            )
                        )
                    }
                    // Every outcome sets endReached, so only the error field tells a failed save from
                    // a good one.
                    402 -> getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_402)
                    403 -> getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_forbidden)
                    404 -> getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_no_activity)
                    else -> getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_unknown)
                }
            }
        } else {
            // Any non-successful HTTP status ends here, and the body is not read.
            getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_server)
        }
    } catch (e: IOException) {
        // This catch has to stay before the general Exception catch, which would otherwise take
        // every IOException.
        getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_unexpected)
        Log.e("Logging", "Error JSON parse", e)
    } catch (e: Exception) {
        Log.e("svhttp", "ACT Error Authentication", e)
        // Every exception that is not an IOException is reported as a connection error.
        getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_connect)
    }
}
