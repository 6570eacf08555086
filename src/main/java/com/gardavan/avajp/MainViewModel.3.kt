package com.gardavan.avajp

import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.OtherUtil
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel: ViewModel() {
    val isSuccessLoading: MutableState<Boolean> = mutableStateOf(false)
    private val loginRequestLiveData = MutableLiveData<Boolean>()



    // Login
    fun login(email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                progressBar.value = true
                // Zero means no message, which clears the message from any earlier attempt.
                loadingResponse.intValue = 0
                val apiService = RetrofitHelper.authService

                // Device name: manufacturer with a capitalised first letter, then the model
                val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) }
                val response = apiService.login(email, password, "$manufacturer - ${Build.MODEL}")

                if (response.isSuccessful) {
                    // Set on any HTTP 2xx response, before the body's error code is checked.
                    isSuccessLoading.value = true
                    if (response.body() != null) {
                        // The body's error code selects the outcome: 0 means success, 401 means
                        // rejected credentials, and 429 means too many attempts. Any other value
                        // gets the unknown-error message.
                        when (response.body()!!.error) {
                            0 -> {
                                Log.d("Logging", "Response TokenDto received")
                                token_2.value = response.body()!!.api_key
                                // The follow-up runs in a separate coroutine on viewModelScope's
                                // default dispatcher rather than Dispatchers.IO. Meanwhile this IO
                                // coroutine carries on into getAthleteInfo without waiting for it.
                                viewModelScope.launch {
                                    loginFollowUp(response.body()!!)
                                }
                                getAthleteInfo(response.body()!!.api_key) /// Зачем это вообще и нужно ли?
                            }

                            401 -> {
                                loadingResponse.intValue = R.string.error_login
                                Log.d("my", "Login failure")
                            }

                            429 -> {
                                loadingResponse.intValue = R.string.error_login_attempts
                                Log.d("my", "Login attempts failure")
                            }
                            else -> {
                                loadingResponse.intValue = R.string.error_unknown
                            }
                        }
                    }
                } else {
                    // Closing the unread error body releases the underlying connection.
                    response.errorBody()?.close()
                    loadingResponse.intValue = R.string.error_server
                    Log.d("Logging", "Error in server")
                }
                // postValue is used because this runs on an IO thread. The value reflects only the
                // HTTP status, so it is true even when the body's error code is 401 or 429.
                loginRequestLiveData.postValue(response.isSuccessful)
                progressBar.value = false
            }
            catch (e: IOException) {
                loadingResponse.intValue = R.string.error_unexpected
                Log.d("Logging", "Error JSON parse", e)
                progressBar.value = false
            }
            catch (e: Exception) {
                Log.d("Logging", "Error Connect", e)
                progressBar.value = false
                loadingResponse.intValue = R.string.error_connect
            }
        }
    }

    fun logout() {
        viewModelScope.launch (Dispatchers.IO) {
            try {
                Log.d("my", "Neww token: [redacted]")
                progressBar.value = true
                val apiService = RetrofitHelper.authService
                val response = apiService.logout(newToken)
                if (response.isSuccessful) {
                    // The follow-up runs only when the server accepts the logout.
                    viewModelScope.launch { logoutFollowUp()
                    }
                }
                progressBar.value = false
            }
            catch (e: Exception) {
                Log.d("Logging", "Error Authentication", e)
                progressBar.value = false
            }
        }
    }

    fun vkLogin(accessToken: String, userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                progressBar.value = true
                val apiService = RetrofitHelper.authService

                val response = apiService.vkLogin(accessToken, userId, OtherUtil.getDeviceName())

                if (response.isSuccessful) {
                    isSuccessLoading.value = true
                    if (response.body() != null) {
                        when (response.body()!!.error) {
                            0 -> {
                                Log.d("Logging", "Response TokenDto received")
                                token_2.value = response.body()!!.api_key
                                viewModelScope.launch {
                                    vkLoginFollowUp(response.body()!!)
                                }
                                getAthleteInfo(response.body()!!.api_key)
                            }
                            else -> {
                                Log.d("my", "Login failure")
                            }
                        }
                    }
                } else response.errorBody()?.close()
                loginRequestLiveData.postValue(response.isSuccessful)
                progressBar.value = false
            }
            catch (e: Exception) {
                Log.d("Logging", "Error Authentication", e)
                progressBar.value = false
            }
        }
    }

    /**
     * Evaluated once, when the view model is constructed. A token stored in token_2 later by login
     * or vkLogin does not change this value. It is null if token_2 held nothing at that point.
     */
    var newToken = token_2.value?.let { "E-Token $it" }

    fun like (activityId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // Marked as loading before the request, so the UI can show progress while it is in
            // flight.
            likeState.value = likeState.value.copy(isLoading = true)
            try {
                Log.d("my", "LKS: ${likeState.value}")
                val apiService = RetrofitHelper.authService
                val response = apiService.addLike(newToken, activityId)

                if (response.isSuccessful) {
                    val likeData = response.body()
                    if (likeData != null) {
                        if (likeData.error == 0) {
                            Log.d("Logging", "Likes: ${likeData.total}")
                            likeState.value = likeState.value.copy(isLoading = false, errorMessageResId = 0, liked = true, totalLikes = likeData.total)
                            Log.d("my", "LKS2: ${likeState.value}")
                        }
                        else {
                            likeState.value = likeState.value.copy(isLoading = false, errorMessageResId = R.string.error_failed, liked = true)
                        }
                    }
                } else {
                    response.errorBody()?.close()
                    likeState.value = likeState.value.copy(isLoading = false, errorMessageResId = R.string.error_connect, liked = true)
                }
            } catch (e: Exception) {
                Log.d("Logging", "Error getting information", e)
                likeState.value = likeState.value.copy(isLoading = false, errorMessageResId = R.string.error_unknown, liked = true)
            }
        }
    }

}
