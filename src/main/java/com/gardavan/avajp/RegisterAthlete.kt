/*
 * Registers a new athlete with the auth service and reports the outcome through getAthleteState.
 * The state is reset to loading first; success and every failure branch then set isLoading false
 * and endReached true, and failures add a string resource as error. A reply with error 0 has its
 * api key and athlete id saved before any avatar upload starts.
 */
package com.gardavan.avajp

import android.net.Uri
import android.os.Build
import android.util.Log

import com.gardavan.avajp.data.AthleteRegistrationData
import com.gardavan.avajp.repository.RetrofitHelper

import java.io.IOException

import kotlinx.coroutines.delay

suspend fun MainViewModel.registerAthlete(athleteData: AthleteRegistrationData) {
    // The service takes both flags as 1 or 0, and newsletter is sent as allowNotification.
    val allowSub = if (athleteData.allow_subscribe) 1 else 0
    val newsletter = if (athleteData.newsletter) 1 else 0
    // Only the manufacturer's first character is uppercased: manufacturer "acme" and model "X1"
    // give "Acme - X1".
    var device = "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} - ${Build.MODEL}"

    try {
        // Each attempt starts clean, so an earlier refusal does not outlive it.
        getAthleteState.value = GetAthleteState(isLoading = true)
        // Password and email are trimmed of surrounding whitespace; every other field is sent as
        // entered.
        val response = RetrofitHelper.authService.registrationAthlete(
            firstname = athleteData.firstname,
            lastname = athleteData.lastname,
            about = athleteData.about,
            birthday = athleteData.birthday,
            password = athleteData.password.trim(),
            device = device,
            email = athleteData.email.trim(),
            gender = athleteData.gender,
            locationId = athleteData.location_id,
            allowSubscribe = allowSub,
            allowNotification = newsletter,
        )
        // Only an HTTP status of 200 to 299 reads the body; the service's own refusals arrive
        // there as a nonzero error field.
        if (response.isSuccessful) {
            response.body()?.let { resp ->
                when (resp.error) {
                    0 -> {
                        Log.d("svhttp", "Success request for register athlete, no error")
                        // copy keeps every setting already held in mySettings and replaces only
                        // the token, the athlete id and the display name, which is first and last
                        // name joined by a space.
                        datastore.saveSettings(
                            mySettings.copy(
                                token = resp.api_key!!,
                                athleteId = resp.athlete_id!!,
                                athleteName = athleteData.firstname + " " + athleteData.lastname
                            )
                        )
                        // The default avatar needs no upload. Any other starts only after the
                        // settings with the new token are saved, plus a one-second pause, and is
                        // done before success is marked: the screen leaves on success.
                        if (athleteData.avatarUri != "${RetrofitHelper.BASE_URL}/img/userpic/0/256.webp") {
                            delay(1000)
                            sendAvatar(Uri.parse(athleteData.avatarUri)).join()
                        }
                        // This copies the loading state set at the start, so error stays as that
                        // reset left it.
                        getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true)
                    }

                    // Only a 400 reply also passes its reasons into the state.
                    400 -> getAthleteState.value = getAthleteState.value.copy(
                        isLoading = false,
                        endReached = true,
                        error = R.string.error_400,
                        reasons = resp.reasons
                    )

                    // 402, 403 and 404 each have their own message; any other nonzero code gets
                    // error_unknown.
                    402 -> getAthleteState.value = getAthleteState.value.copy(
                        isLoading = false,
                        endReached = true,
                        error = R.string.error_402
                    )

                    403 -> getAthleteState.value = getAthleteState.value.copy(
                        isLoading = false,
                        endReached = true,
                        error = R.string.error_forbidden
                    )

                    404 -> getAthleteState.value = getAthleteState.value.copy(
                        isLoading = false,
                        endReached = true,
                        error = R.string.error_no_activity
                    )

                    else -> getAthleteState.value = getAthleteState.value.copy(
                        isLoading = false,
                        endReached = true,
                        error = R.string.error_unknown
                    )
                }
            }
        } else {
            getAthleteState.value = getAthleteState.value.copy(
                isLoading = false,
                endReached = true,
                error = R.string.error_server
            )
        }
    } catch (e: IOException) {
        // IOException is caught before the general Exception, so input or output failures report
        // error_unexpected while all other exceptions report error_connect.
        getAthleteState.value = getAthleteState.value.copy(
            isLoading = false,
            endReached = true,
            error = R.string.error_unexpected
        )
        Log.e("Logging", "Error JSON parse", e)
    } catch (e: Exception) {
        Log.e("svhttp", "ACT Error Authentication", e)
        getAthleteState.value = getAthleteState.value.copy(
            isLoading = false,
            endReached = true,
            error = R.string.error_connect
        )
    }
}
