package com.gardavan.avajp

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each request runs on viewModelScope with Dispatchers.IO, so it is cancelled when the ViewModel
 * is cleared.
 */
class MainViewModel : ViewModel() {

    private var newToken: String? = null

    fun getTotalNotifications(){
        viewModelScope.launch (Dispatchers.IO){
            // This flag is set on the current state object in place. Each branch below ends by
            // swapping in a copy with isLoading false, but a successful response with a null body
            // runs no branch and leaves the flag set.
            getNotificationState.value.isLoading = true
            try {
                // The token is fetched again through getNewToken() for every request.
                val response = RetrofitHelper.getActivitiesList().totalNotifications(getNewToken())
                if (response.isSuccessful) {
                    response.body()?.let { result ->
                        when (result.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for get notifications, no error")
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = 0)
                                // The count changes only on success, so after an error the
                                // previous total is still shown.
                                totalNotification.intValue = result.total
                            }
                            403 -> {
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_forbidden_activity)
                            }
                            402 -> {
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_402)
                            }
                            else -> {
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_unknown)
                            }
                        }
                    }

                } else {
                    // A non-2xx HTTP status maps to error_server without reading the body's error
                    // code.
                    getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_server)
                }
            } catch (e: IOException){
                Log.e("Logging", "Error JSON parse", e)
                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_unexpected)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_connect)
            }
        }
    }

    fun loadNotifications(){
        viewModelScope.launch (Dispatchers.IO){
            getNotificationState.value.isLoading = true
            try {
                val response = RetrofitHelper.getActivitiesList().getNotifications(getNewToken())
                if (response.isSuccessful) {
                    response.body()?.let { result ->
                        when (result.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for get notifications, no error")
                                // Only success replaces the list. On any error the list already
                                // shown is kept.
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, result = result.notifications, error = 0)
                            }
                            403 -> {
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_forbidden_activity)
                            }
                            402 -> {
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_402)
                            }
                            else -> {
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_unknown)
                            }
                        }
                    }

                } else {
                    getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_server)
                }
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_connect)
            }
        }
    }

    fun deleteNotifications(){
        viewModelScope.launch (Dispatchers.IO){
            getNotificationState.value.isLoading = true
            try {
                val response = RetrofitHelper.getActivitiesList().deleteNotifications(getNewToken())
                if (response.isSuccessful) {
                    response.body()?.let { result ->
                        when (result.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for delete notifications, no error")
                                // On success the local list is emptied directly, without fetching
                                // it again.
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, result = listOf(), error = 0)
                            }
                            403 -> {
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_forbidden_activity)
                            }
                            402 -> {
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_402)
                            }
                            else -> {
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_unknown)
                            }
                        }
                    }

                } else {
                    getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_server)
                }
            } catch (e: IOException){
                Log.e("Logging", "Error JSON parse", e)
                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_unexpected)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = R.string.error_connect)
            }
        }
    }

    /**
     * This changes no state. The result and any failure are only logged, and the loading flag is
     * never touched.
     */
    fun readNotifications(){
        viewModelScope.launch (Dispatchers.IO){
            try {
                val response = RetrofitHelper.getActivitiesList().readNotifications(getNewToken())
                if (response.isSuccessful) {
                    response.body()?.let { result ->
                        if (result.error == 0) {
                            Log.d("svhttp", "Success request for read notifications, no error")
                        } else {
                            Log.d("svhttp", "Read notifications, error ${result.error}")
                        }
                    }

                } else {
                    Log.d("svhttp", "Read notifications, error")
                }
            } catch (e: IOException){
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
            }
        }
    }

}
