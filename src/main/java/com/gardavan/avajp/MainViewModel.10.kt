package com.gardavan.avajp

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.data.PrivacyData
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class MainViewModel : ViewModel() {

    // store token of current authorization
    private lateinit var newToken: String


    /**
     * Must be assigned before sendAvatar runs. It is first read before the try block, so an unset
     * value is not caught by that method's handlers.
     */
    private lateinit var updateAvatarState: MutableState<AvatarProgress>

    /**
     * Sends the six privacy fields with the current token. The result goes into getAthleteState
     * through loading, error and errorRes.
     */
    fun saveAthletePrivacy(privacyData: PrivacyData) {
        // The request and every state write run on the IO dispatcher, so state values are assigned
        // from a background thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getAthleteState.value = getAthleteState.value.copy(
                    loading = true
                )
                val retrofitBuilder = RetrofitHelper.activitiesList.setPrivacy(
                    getNewToken(),
                    privacyData.hide_lat,
                    privacyData.hide_lon,
                    privacyData.hide_radius,
                    privacyData.hide_start,
                    privacyData.hide_map,
                    privacyData.allow_subscribe
                )
                if (retrofitBuilder.isSuccessful) {
                    val response = retrofitBuilder.body()
                    // A successful status with a null body changes no state, so loading stays
                    // true.
                    if (response != null) {
                        // error is a code inside the response body, separate from the HTTP status.
                        // 0 means the request was accepted.
                        when (response.error) {
                            0 -> {
                                Log.d(SV_HTTP, "Success request for save athlete privacy, no error")
                                getAthleteState.value = getAthleteState.value.copy(
                                    loading = false, error = true
                                )
                            }

                            402 -> getAthleteState.value = getAthleteState.value.copy(
                                loading = false, error = true, errorRes = R.string.error_402
                            )

                            else -> getAthleteState.value = getAthleteState.value.copy(
                                loading = false, error = true, errorRes = R.string.error_unknown
                            )
                        }
                    }
                } else {
                    // A non-2xx HTTP status maps to error_server whatever the body says.
                    getAthleteState.value = getAthleteState.value.copy(
                        loading = false, error = true, errorRes = R.string.error_server
                    )
                }
            } catch (throwable: IOException) {
                getAthleteState.value = getAthleteState.value.copy(
                    loading = false, error = true, errorRes = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", throwable)
            } catch (throwable: Exception) {
                Log.e(SV_HTTP, "ACT Error Authentication", throwable)
                getAthleteState.value = getAthleteState.value.copy(
                    loading = false, error = true, errorRes = R.string.error_connect
                )
            }
        }
    }

    /**
     * Loads the privacy settings. On code 0 the whole response is stored as data in
     * getPrivacyState.
     */
    fun getAthletePrivacy() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getPrivacyState.value = getPrivacyState.value.copy(
                    loading = true
                )
                val retrofitBuilder = RetrofitHelper.activitiesList.getPrivacy(
                    getNewToken()
                )
                if (retrofitBuilder.isSuccessful) {
                    val response = retrofitBuilder.body()
                    if (response != null) {
                        when (response.error) {
                            0 -> {
                                Log.d(SV_HTTP, "Success request for get athlete privacy, no error")
                                getPrivacyState.value = getPrivacyState.value.copy(
                                    loading = false,
                                    data = response,
                                    error = true
                                )
                            }

                            402 -> getPrivacyState.value = getPrivacyState.value.copy(
                                loading = false, error = true, errorRes = R.string.error_402
                            )

                            else -> getPrivacyState.value = getPrivacyState.value.copy(
                                loading = false, error = true, errorRes = R.string.error_unknown
                            )
                        }
                    }
                } else {
                    getPrivacyState.value = getPrivacyState.value.copy(
                        loading = false, error = true, errorRes = R.string.error_server
                    )
                }
            } catch (throwable: IOException) {
                getPrivacyState.value = getPrivacyState.value.copy(
                    loading = false, error = true, errorRes = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", throwable)
            } catch (throwable: Exception) {
                Log.e(SV_HTTP, "ACT Error Authentication", throwable)
                getPrivacyState.value = getPrivacyState.value.copy(
                    loading = false, error = true, errorRes = R.string.error_connect
                )
            }
        }
    }

    /**
     * Uploads the image file at the Uri's path as image/jpeg. The result goes into
     * updateAvatarState.
     */
    fun sendAvatar(avatar: Uri) {
        Log.d("my", "Photo $avatar")
        viewModelScope.launch(Dispatchers.IO) {
            updateAvatarState.value = updateAvatarState.value.copy(
                loading = true
            )
            try {
                val authService = RetrofitHelper.authService
                // A Uri with no path throws here. The catch below reports it as error_connect.
                val file = File(avatar.path!!)
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                builder.addFormDataPart(
                    "userpic",
                    avatar.lastPathSegment,
                    file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )

                val requestBody: MultipartBody = builder.build()
                // The multipart body holds exactly one part, "userpic", so part(0) selects it.
                // Only that part is passed on, not the whole body.
                val retrofitBuilder =
                    authService.uploadAvatar(getNewToken(), requestBody.part(0))
                if (retrofitBuilder.isSuccessful) {
                    val response = retrofitBuilder.body()
                    if (response != null) {
                        when (response.error) {
                            0 -> {
                                Log.d(SV_HTTP, "Success request for add avatar, no error")
                                updateAvatarState.value = updateAvatarState.value.copy(
                                    loading = false, errorRes = 0, error = true, version = response.version!!
                                )
                                // The new version is copied into the athlete data as well, so
                                // readers of getAthleteState see the updated avatar version.
                                getAthleteState.value = getAthleteState.value.copy(
                                    data = getAthleteState.value.data.copy(
                                        version = response.version,
                                    )
                                )
                            }

                            // Codes 1 and 2 show the same error_402 message.
                            1 -> updateAvatarState.value = updateAvatarState.value.copy(
                                error = true, loading = false, errorRes = R.string.error_402
                            )

                            2 -> updateAvatarState.value = updateAvatarState.value.copy(
                                error = true, loading = false, errorRes = R.string.error_402
                            )

                            400 -> updateAvatarState.value = updateAvatarState.value.copy(
                                error = true, loading = false, errorRes = R.string.error_400
                            )

                            403 -> updateAvatarState.value = updateAvatarState.value.copy(
                                error = true, loading = false, errorRes = R.string.error_forbidden
                            )

                            else -> updateAvatarState.value = updateAvatarState.value.copy(
                                error = true, loading = false, errorRes = R.string.error_unknown
                            )
                        }
                        // Runs after any error code, but only when a body arrived. A failed HTTP
                        // status or a thrown exception leaves the file in place.
                        file.delete()
                    }
                }
            } catch (throwable: Exception) {
                Log.d("Logging", "Unknown error", throwable)
                updateAvatarState.value = updateAvatarState.value.copy(
                    error = true, loading = false, errorRes = R.string.error_connect
                )
            }
        }
    }

    companion object {
        const val SV_HTTP = "svhttp"
    }

}
