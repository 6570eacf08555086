package com.gardavan.avajp

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.data.ActivitiesData
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.PhotoData
import com.gardavan.avajp.db.MainDB
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response

class MainViewModel(private val dataS: DataStoreManager, private val db: MainDB) : ViewModel() {
    private lateinit var newToken: String

    fun setCaption(photoId: Int, caption: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // isLoading is set before the request. Every parsed or failed outcome below clears
                // it through the first copy argument.
                captionState.value = captionState.value.copy(isLoading = true)
                val response = RetrofitHelper.getActivitiesList().setCaption(getNewToken(), caption, photoId)
                if (response.isSuccessful)
                {
                    val jsonResult = response.body()
                    if (jsonResult != null) {
                        when(jsonResult.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for new photo caption, no error")
                                // Positional copy: the first argument clears isLoading, and the
                                // others follow the state class's parameter order.
                                captionState.value = captionState.value.copy(false, true)
                            }
                            402 -> {
                                captionState.value = captionState.value.copy(false, true, R.string.error_402)
                            }
                            403 -> {
                                captionState.value = captionState.value.copy(false, true, R.string.error_405)
                            }
                            else -> {
                                captionState.value = captionState.value.copy(false, true, R.string.error_unknown)
                            }
                        }
                    }
                }
                else
                {
                    captionState.value = captionState.value.copy(false, true, R.string.error_server)
                }
            } catch (e: IOException) {
                captionState.value = captionState.value.copy(false, true, R.string.error_unexpected)
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: java.lang.Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                captionState.value = captionState.value.copy(false, true, R.string.error_connect)
            }
        }
    }

    fun sendPhoto(activityId: Int, addPhoto: Uri)
    {
        viewModelScope.launch(Dispatchers.IO) {
            // The photo upload reports progress through deletePhotoState. Every branch that
            // handles a parsed body or an exception sets finish = true.
            deletePhotoState.value = deletePhotoState.value.copy(inProcess = true)
            try {
                // A Uri without a path throws here, and the generic catch reports it as
                // error_connect.
                val file = File(addPhoto.path!!)
                // The multipart body is built only to get its single "images" part (part(0)). The
                // file name comes from the Uri's last path segment and the media type is always
                // image/jpeg.
                val multibody = MultipartBody.Builder().run {
                    setType(MultipartBody.FORM)
                    addFormDataPart("images", addPhoto.lastPathSegment, file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
                    build()
                }.part(0)
                val response = RetrofitHelper.getAuthService().addPhoto(getNewToken(), activityId, multibody)
                if (response.isSuccessful) {
                    val jsonResult = response.body()
                    jsonResult?.let {
                        when(jsonResult.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for add photo, no error")
                                deletePhotoState.value = deletePhotoState.value.copy(inProcess = false, errorMsgId = 0, finish = true)
                                // The server's new photos are added after the existing ones, and a
                                // fresh copy is assigned so that observers of the activity see the
                                // change.
                                val photoL = oneActivityData.value.photos.toMutableList()
                                for (photo in jsonResult.photos) {
                                    photoL.add(PhotoData(photo.id, photo.name))
                                }
                                oneActivityData.value = oneActivityData.value.copy(photos = photoL)
                            }
                            400 -> {
                                deletePhotoState.value = deletePhotoState.value.copy(inProcess = false, errorMsgId = R.string.error_400, finish = true)
                            }
                            402 -> {
                                deletePhotoState.value = deletePhotoState.value.copy(inProcess = false, errorMsgId = R.string.error_402, finish = true)
                            }
                            403 -> {
                                deletePhotoState.value = deletePhotoState.value.copy(inProcess = false, errorMsgId = R.string.error_forbidden, finish = true)
                            }
                            else -> {
                                deletePhotoState.value = deletePhotoState.value.copy(inProcess = false, errorMsgId = R.string.error_unknown, finish = true)
                            }
                        }
                        // The local file is deleted once any parsed body arrives, whatever error
                        // code it holds.
                        file.delete()
                    }
                }
            } catch (e: java.lang.Exception) {
                Log.d("Logging", "Unknown error", e)
                deletePhotoState.value = deletePhotoState.value.copy(inProcess = false, errorMsgId = R.string.error_connect, finish = true)
            }
        }
    }

    /**
     * Failures carry an R.string id turned into text as the Throwable message, so a caller must
     * parse it back to an Int to show it. A successful response with a null body falls through to
     * the empty success at the end. pageSize is only logged.
     */
    private suspend fun getItems(page: Int, pageSize: Int, token: String?, athleteId: Int?): Result<List<ActivityData>> {
        Log.d("svhttp", "Athlete: " + athleteId)
        try {
            // A null athleteId loads the general feed page. Otherwise only that athlete's
            // activities are requested.
            val response: Response<ActivitiesData> = when (athleteId) {
                null -> { RetrofitHelper.getActivitiesList().getActivitiesPage(token, page) }
                else -> { RetrofitHelper.getActivitiesList().getActivitiesAthlete(token, page, athleteId) }
            }
            if (response.isSuccessful)
            {

                val jsonResult = response.body()
                if (jsonResult != null) {
                    if(jsonResult.error == 0)
                    {
                        Log.d("nsv", "Load page: " + page + ", " + pageSize)
                        return Result.success(jsonResult.activities)
                    }
                    else if (jsonResult.error == 402)
                    {
                        Log.d("svhttp", "Error Authentication")
                        return Result.failure(Throwable(R.string.error_402.toString()))
                    }
                    else if (jsonResult.error == 404)
                    {
                        return Result.failure(Throwable(R.string.error_404.toString()))
                    }
                    else
                    {
                        Log.d("svhttp", "Success request, but error: " + jsonResult.error)

                        return Result.failure(Throwable(R.string.error_unknown.toString()))
                    }
                }
            }
            else
            {
                Log.d("svhttp", "Unsuccessful request")
                return Result.failure(Throwable(R.string.error_server.toString()))
            }

        } catch (e: IOException) {
            return Result.failure(Throwable(R.string.error_unexpected.toString()))
        } catch (e: java.lang.Exception) {
            Log.e("svhttp", "ACT Error Authentication", e)
            return Result.failure(Throwable(R.string.error_connect.toString()))
        }
        return Result.success(emptyList())
    }

    companion object {
        private lateinit var factory: ViewModelProvider.Factory
        /**
         * Reading factory before it has been assigned throws UninitializedPropertyAccessException.
         */
        fun getFactory(): ViewModelProvider.Factory {
            return factory
        }
    }

    class ViewModelFactory(private val dataS: DataStoreManager, private val database: MainDB) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only MainViewModel (or a supertype) can be built here. Any other class throws
            // IllegalArgumentException.
            if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                return MainViewModel(dataS, database) as T
            } else {
                throw IllegalArgumentException("Unknown view class")
            }
        }
    }
}
