package com.gardavan.avajp

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val isSuccessLoading: MutableState<Boolean> = mutableStateOf(false)
    private var newToken: String? = null

    /*
    Get challenge view
     */
    fun getChallenge(challengeId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // copy keeps the previous data and message while the request runs. Only the
                // loading flag changes.
                getGetChallengeState().value = getGetChallengeState().value.copy(
                    isLoading = true
                )
                // The token is fetched again for each request rather than cached in this call.
                val response = RetrofitHelper.authService.getChallenge(getNewToken(), challengeId)
                if (!response.isSuccessful) {
                    getGetChallengeState().value = getGetChallengeState().value.copy(
                        isLoading = false, messageRes = R.string.error_server
                    )
                    // Closing the error body releases the underlying HTTP connection. The early
                    // return skips reading the body, so nothing else would close it.
                    response.errorBody()?.close()
                    return@launch
                }
                // Set once the HTTP status is successful, before the body's error code is checked.
                // It becomes true even when the error is 402 or 404.
                isSuccessLoading().value = true

                val data = response.body()
                // A null body matches no branch, so the state keeps isLoading = true and the
                // earlier messageRes.
                data?.let {
                    // The error field is the service's own status code inside an HTTP-successful
                    // reply. 0 means success, and the others choose the message shown.
                    when (it.error) {
                        0 -> {
                            Log.d("svhttp", "Success request for challenge, no error")
                            // messageRes = 0 clears any message left from an earlier failed load.
                            getGetChallengeState().value = getGetChallengeState().value.copy(
                                isLoading = false, data = data, messageRes = 0
                            )
                        }

                        402 -> {
                            getGetChallengeState().value = getGetChallengeState().value.copy(
                                isLoading = false, messageRes = R.string.error_402
                            )
                        }

                        403 -> {
                            getGetChallengeState().value = getGetChallengeState().value.copy(
                                isLoading = false, messageRes = R.string.error_forbidden_activity
                            )
                        }

                        404 -> {
                            getGetChallengeState().value = getGetChallengeState().value.copy(
                                isLoading = false, messageRes = R.string.error_no_activity
                            )
                        }

                        else -> {
                            getGetChallengeState().value = getGetChallengeState().value.copy(
                                isLoading = false, messageRes = R.string.error_unknown
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                getGetChallengeState().value = getGetChallengeState().value.copy(
                    isLoading = false, messageRes = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                getGetChallengeState().value = getGetChallengeState().value.copy(
                    isLoading = false, messageRes = R.string.error_connect
                )
            }
        }
    }

    /*
    Get challenges view
     */
    fun getChallenges(sport : Int?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getGetChallengesState().value = getGetChallengesState().value.copy(
                    isLoading = true
                )
                val response = RetrofitHelper.authService.getChallenges(getNewToken(), sport)
                if (!response.isSuccessful) {
                    getGetChallengesState().value = getGetChallengesState().value.copy(
                        isLoading = false, messageRes = R.string.error_server
                    )
                    // Closing the error body releases the underlying HTTP connection, which the
                    // early return would otherwise leave open.
                    response.errorBody()?.close()
                    return@launch
                }

                val data = response.body()
                // A null body matches no branch, so isLoading stays true.
                data?.let {
                    when (it.error) {
                        0 -> {
                            Log.d("svhttp", "Success request for challenges, no error")
                            getGetChallengesState().value = getGetChallengesState().value.copy(
                                isLoading = false, data = data, messageRes = 0
                            )
                        }

                        402 -> {
                            getGetChallengesState().value = getGetChallengesState().value.copy(
                                isLoading = false, messageRes = R.string.error_402
                            )
                        }

                        else -> {
                            getGetChallengesState().value = getGetChallengesState().value.copy(
                                isLoading = false, messageRes = R.string.error_unknown
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                getGetChallengesState().value = getGetChallengesState().value.copy(
                    isLoading = false, messageRes = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error connect", e)
                getGetChallengesState().value = getGetChallengesState().value.copy(
                    isLoading = false, messageRes = R.string.error_connect
                )
            }
        }
    }

    /*
    Join challenge view
     */
    fun joinChallenge(challengeId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Join uses its own progress flag and message holder, so the challenge state's
                // isLoading and messageRes are not touched here.
                getProgressBar().value = true
                val response = RetrofitHelper.authService.joinChallenge(getNewToken(), challengeId)
                if (!response.isSuccessful) {
                    getLoadingResponse().intValue = R.string.error_server
                    response.errorBody()?.close()
                    return@launch
                }
                val data = response.body()
                data?.let {
                    when (it.error) {
                        0 -> {
                            Log.d("svhttp", "Success request for join challenges, no error")
                            getLoadingResponse().intValue = 0
                            // Only the join status of the loaded challenge changes
                            val newData = getGetChallengeState().value.data.copy(status = data.status)
                            getGetChallengeState().value = getGetChallengeState().value.copy(
                                data = newData
                            )
                        }

                        402 -> {
                            getLoadingResponse().intValue = R.string.error_402
                        }

                        else -> {
                            getLoadingResponse().intValue = R.string.error_unknown
                        }
                    }
                }
            } catch (e: IOException) {
                getLoadingResponse().intValue = R.string.error_unexpected
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error connect", e)
                getLoadingResponse().intValue = R.string.error_connect
            } finally {
                // Runs on every exit, including the early return for a non-success HTTP status, so
                // the progress flag is always cleared.
                getProgressBar().value = false
            }
        }
    }
}
