package com.gardavan.avajp

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each request runs in viewModelScope on the IO dispatcher and reports through progressBar,
 * endProgress and loadingResponse. loadingResponse is 0 on success and a string resource id
 * otherwise.
 */
class MainViewModel : ViewModel() {

    /**
     * Only a body with error 0 replaces oneActivityData, so a failed load keeps the data already
     * shown.
     */
    fun getActivity(activityId: Int) {
        //Получение данных об активности

        viewModelScope.launch(Dispatchers.IO) {

            // IOException is caught before Exception, because the general handler below would
            // otherwise take it as well.
            try {

                progressBar.value = true

                val service = RetrofitHelper.getActivitiesList()
                val response = service.getActivity(newToken, activityId)
                if (response.isSuccessful) {
                    // HTTP success is not enough, because the body carries its own error code.
                    // 400, 402, 403 and 404 each get their own message, and any other nonzero code
                    // shows the generic one.
                    response.body()?.let { listA ->
                        when (listA.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for activity, no error")
                                oneActivityData.value = listA
                                // Using 0 for "no error" works because Android resource ids are
                                // never 0.
                                loadingResponse.intValue = 0
                            }

                            400 -> {
                                loadingResponse.intValue = R.string.error_400
                            }

                            402 -> {
                                loadingResponse.intValue = R.string.error_402
                            }

                            403 -> {
                                loadingResponse.intValue = R.string.error_forbidden_activity
                            }

                            404 -> {
                                loadingResponse.intValue = R.string.error_no_activity
                            }

                            else -> {
                                loadingResponse.intValue = R.string.error_unknown
                            }
                        }
                        progressBar.value = false
                        endProgress.value = true
                    }
                } else {
                    // This branch handles a non-2xx HTTP status, as opposed to an error code
                    // reported inside a successful body.
                    loadingResponse.intValue = R.string.error_server
                    endProgress.value = true
                    progressBar.value = false
                }

            } catch (e: IOException) {
                loadingResponse.intValue = R.string.error_unexpected
                Log.e("Logging", "Error JSON parse", e)
                progressBar.value = false
                endProgress.value = true
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                loadingResponse.intValue = R.string.error_connect
                progressBar.value = false
                endProgress.value = true
            }
        }

    }

    /**
     * Sends title, description, sport, access, equipment_id and activity_id. On success only
     * loadingResponse changes, and no returned data is stored.
     */
    fun saveActivity(activityData: ActivityData) {
        //Сохранение данных об активности

        viewModelScope.launch(Dispatchers.IO) {

            try {

                progressBar.value = true

                val service = RetrofitHelper.getActivitiesList()
                val response = service.saveActivity(
                    newToken,
                    activityData.title,
                    activityData.description,
                    activityData.sport,
                    activityData.access,
                    activityData.equipment_id,
                    activityData.activity_id
                )
                if (response.isSuccessful) {
                    response.body()?.let { listA ->

                        when (listA.error) {

                            0 -> {
                                Log.d("svhttp", "Success request for save activity, no error")
                                loadingResponse.intValue = 0
                            }

                            400 -> {
                                loadingResponse.intValue = R.string.error_400
                            }

                            402 -> {
                                loadingResponse.intValue = R.string.error_402
                            }

                            403 -> {
                                loadingResponse.intValue = R.string.error_forbidden_activity
                            }

                            404 -> {
                                loadingResponse.intValue = R.string.error_no_activity
                            }

                            else -> {
                                loadingResponse.intValue = R.string.error_unknown

                            }
                        }
                    }

                } else {
                    loadingResponse.intValue = R.string.error_server
                }
                // These come after both branches, so the flags are reset even when the body is
                // null.
                progressBar.value = false
                endProgress.value = true

            } catch (e: IOException) {
                loadingResponse.intValue = R.string.error_unexpected
                Log.e("Logging", "Error JSON parse", e)
                progressBar.value = false
                endProgress.value = true
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                loadingResponse.intValue = R.string.error_connect
                progressBar.value = false
                endProgress.value = true
            }
        }

    }

    /**
     * Sends only title, description and access. On success the server returns the activity_id of
     * the new post.
     */
    fun addPost(activityData: ActivityData) {
        //Сохранение поста

        viewModelScope.launch(Dispatchers.IO) {

            try {

                progressBar.value = true

                val service = RetrofitHelper.getActivitiesList()
                val response = service.addPost(
                    newToken,
                    activityData.title,
                    activityData.description,
                    activityData.access
                )
                if (response.isSuccessful) {
                    response.body()?.let { listA ->

                        when (listA.error) {

                            0 -> {
                                Log.d("svhttp", "Success request for save activity, no error")
                                // The new id is stored only when the server reports no error.
                                activityId.intValue = listA.activity_id
                                loadingResponse.intValue = 0
                            }

                            400 -> {
                                loadingResponse.intValue = R.string.error_400
                            }

                            402 -> {
                                loadingResponse.intValue = R.string.error_402
                            }

                            403 -> {
                                loadingResponse.intValue = R.string.error_forbidden_activity
                            }

                            404 -> {
                                loadingResponse.intValue = R.string.error_no_activity
                            }

                            else -> {
                                loadingResponse.intValue = R.string.error_unknown
                            }
                        }
                        progressBar.value = false
                        endProgress.value = true
                    }
                } else {
                    loadingResponse.intValue = R.string.error_server
                    endProgress.value = true
                    progressBar.value = false
                }

            } catch (e: IOException) {
                loadingResponse.intValue = R.string.error_unexpected
                Log.e("Logging", "Error JSON parse", e)
                progressBar.value = false
                endProgress.value = true
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                loadingResponse.intValue = R.string.error_connect
                progressBar.value = false
                endProgress.value = true
            }
        }

    }

    /**
     * The token is passed in as an argument here, unlike the other requests, which use newToken.
     */
    private fun getAthleteInfo(token: String) {
        //Получение информации об атлете
        viewModelScope.launch(Dispatchers.IO) {

            try {
                progressBar.value = true
                val authService = RetrofitHelper.getAuthService()
                val response = authService.getAthleteData(token)
                if (response.isSuccessful) {
                    // This is set on HTTP success, before the body's error code is checked.
                    isSuccessLoading.value = true
                    response.body()?.let { body ->
                        if (body.error == 0) {
                            Log.d("Logging", "Response Athlete ID: ${body.athlete_id}")
                            // The launch has no dispatcher, so handleAthleteData runs on
                            // viewModelScope's main dispatcher rather than on IO.
                            viewModelScope.launch {
                                handleAthleteData(
                                    token,
                                    body
                                )
                            }
                        } else {
                            Log.d("my", "Get data failure")
                        }
                    }
                } else {
                    // Closing the unread error body releases the underlying connection.
                    response.errorBody()?.close()
                }
                // postValue is needed because this coroutine runs on the IO dispatcher, and
                // setValue off the main thread would throw.
                loginRequestLiveData.postValue(response.isSuccessful)
                progressBar.value = false
            } catch (e: Exception) {
                Log.d("Logging", "Error getting information", e)
                progressBar.value = false
            }

        }
    }



}
