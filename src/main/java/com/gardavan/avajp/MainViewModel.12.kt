package com.gardavan.avajp

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the screen state for activity lists, one activity, athlete search, subscribing and
 * deletions. Every request runs in viewModelScope on Dispatchers.IO and writes its result into the
 * Compose state or flow fields from that thread.
 */
class MainViewModel : ViewModel() {
    var isDataLoadedList = mutableStateOf(false)
        private set

    var sharedPreferences: SharedPreferences? = null

    private val _listUiState = MutableStateFlow<List<ActivityItem>>(emptyList())
    val listUiState: StateFlow<List<ActivityItem>> = _listUiState.asStateFlow()

    /**
     * Sent as the token argument of every request below. It stays empty until a caller assigns it.
     */
    var newToken: String = ""

    /**
     * Placeholder shown before a real activity is loaded. Zeros, nulls and an empty photo list let
     * the UI read it safely, and deletePhoto can copy it.
     */
    var oneActivityData = mutableStateOf(
        ActivityData(
            id = 0, name = "",
            type = ActivityType.Unknown.ordinal,
            typeString = "",
            distance = 0.0f,
            data = null,
            laps = null,
            streams = null,
            athlete = null,
            globalTime = 0, movingTime = 0, startTimeUnix = 0, pausedTime = 0, maxSpeed = 0.0,
            averageSpeed = 0.0,
            calories = 0, averageHeartrate = 0, averageWatts = 0,
            unsorted = 0,
            photos = emptyList(),
            activityRating = 0,
            taggedInFriends = emptyList(),
            subscribed = 0,
            textNotes = null,
            privateNote = false,
            coordinates = null,
            videoStatus = 0
        )
    )
    var athleteSearchList = mutableStateOf(
        AthleteSearchState(
            loading = false,
            athletes = null,
            loaded = false,
            errorId = null
        )
    )

    /** Search athletes by name */
    fun getAthleteSearch(searchName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The positional copy(true) changes only the first constructor parameter. Earlier
                // athletes and errorId stay until the response replaces them. Reordering the state
                // class would change what this line sets.
                athleteSearchList.value = athleteSearchList.value.copy(true)

                val responseSearch = RetrofitHelper.getActivitiesList().athleteSearch(newToken, searchName)
                // Only a 2xx response reaches here. If the body is null, no branch runs and the
                // state keeps the loading value set above.
                if (responseSearch.isSuccessful) {
                    responseSearch.body()?.also {
                        // The body carries its own error code, separate from the HTTP status. 0
                        // means success; any other value maps to a string resource id.
                        when(it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for search athlete list, no error")
                                athleteSearchList.value = athleteSearchList.value.copy(
                                    loading = false, athletes = it.athletes, loaded = true, errorId = null)
                            }

                            402 -> athleteSearchList.value =
                                athleteSearchList.value.copy(loading = false, loaded = true, errorId = R.string.error_402)

                            else -> athleteSearchList.value =
                                athleteSearchList.value.copy(loading = false, loaded = true, errorId = R.string.error_unknown)
                        }
                    }
                } else {
                    athleteSearchList.value =
                        athleteSearchList.value.copy(loading = false, loaded = true, errorId = R.string.error_server)
                }
            } catch (e: IOException) {
                // This catch comes before the general Exception catch, so IOException lands here
                // with error_unexpected rather than error_connect. Swapping the two catches
                // changes which message is shown.
                athleteSearchList.value =
                    athleteSearchList.value.copy(loading = false, loaded = true, errorId = R.string.error_unexpected)
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                athleteSearchList.value = athleteSearchList.value.copy(loading = false, loaded = true, errorId = R.string.error_connect)
            }
        }
    }

    var subscribeState = mutableStateOf(SubscribeState(loading = false, alreadySubscribe = null,
        loaded = false, errorId = null))
    /** Subscribe new athlete
     * @param athleteId athlete id to subscribe
     */
    fun subscribe(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // As in the search, copy(true) sets only the first parameter. The previous errorId
                // survives a later success because the 0 branch does not clear it.
                subscribeState.value = subscribeState.value.copy(true)

                val responseSubscribe = RetrofitHelper.getActivitiesList().subscribe(newToken, athleteId)
                if (responseSubscribe.isSuccessful) {
                    responseSubscribe.body()?.also {
                        when(it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for search athlete list, no error")
                                subscribeState.value = subscribeState.value.copy(
                                    loading = false, alreadySubscribe = it.role, loaded = true)
                            }

                            402 -> {
                                subscribeState.value = subscribeState.value.copy(loading = false,
                                    loaded = true, errorId = R.string.error_402)
                            }

                            405 -> {
                                subscribeState.value = subscribeState.value.copy(loading = false,
                                    loaded = true, errorId = R.string.error_405)
                            }
                            else -> {
                                subscribeState.value = subscribeState.value.copy(loading = false,
                                    loaded = true, errorId = R.string.error_unknown)
                            }
                        }
                    }
                } else {
                    subscribeState.value = subscribeState.value.copy(loading = false,
                        loaded = true, errorId = R.string.error_server)
                }
            } catch (e: IOException) {
                subscribeState.value = subscribeState.value.copy(loading = false,
                    loaded = true, errorId = R.string.error_unexpected)
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                subscribeState.value = subscribeState.value.copy(loading = false,
                    loaded = true, errorId = R.string.error_connect)
            }
        }
    }

    fun deleteActivity(activityId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // deletedResult holds 2 while the request runs, 0 on success, and otherwise a string
            // resource id. Android resource ids are large values, so they cannot be mistaken for 0
            // or 2.
            deletedResult.intValue = 2
            try {
                progressBar.value = true
                val respondDeleteActivity = RetrofitHelper.getAuthService().deleteActivity(newToken, activityId)
                if (respondDeleteActivity.isSuccessful) {
                    respondDeleteActivity.body()?.also {
                        when(it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for delete activity, no error")
                                deletedResult.intValue = 0
                            }

                            // HTTP_BAD_REQUEST is 400, the same code deletePhoto writes as a
                            // literal.
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                deletedResult.intValue = R.string.error_400
                            }

                            402 -> {
                                deletedResult.intValue = R.string.error_402
                            }

                            403 -> {
                                deletedResult.intValue = R.string.error_forbidden
                            }

                            else -> {
                                deletedResult.intValue = R.string.error_unknown
                            }
                        }
                        // progressBar is cleared only here and in the catch. A non-2xx response or
                        // a null body leaves it true and deletedResult at 2.
                        progressBar.value = false
                    }
                }
            } catch (e: Exception) {
                Log.d("Logging", "Unknown error", e)
                deletedResult.intValue = R.string.error_connect
                progressBar.value = false
            }
        }
    }

    /**
     * Positional fields as deletePhoto uses them: an in-progress flag, an error string id (0 for
     * none), and a finished flag.
     */
    var deletePhotoState = mutableStateOf(PhotoProgress(false, 0, false))
    /** Delete photo in the current activity
     * @param photoId photo id to delete
     */
    fun deletePhoto(photoId: Int, photoIndex: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            deletePhotoState.value = deletePhotoState.value.copy(true)
            try {
                val responsePhotoDelete = RetrofitHelper.getAuthService().deletePhoto(newToken, photoId)
                if (responsePhotoDelete.isSuccessful) {
                    responsePhotoDelete.body()?.also {
                        when(it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for delete photo, no error")
                                deletePhotoState.value = deletePhotoState.value.copy(false, 0, true)

                                // The photo is removed by index, so photoIndex must still match
                                // photoId in the current list. If the list changed meanwhile, a
                                // different photo is removed. An out-of-range index throws, which
                                // the catch below reports as error_connect even though the server
                                // deleted the photo.
                                val photos = oneActivityData.value.photos.toMutableList()
                                photos.removeAt(photoIndex)
                                oneActivityData.value = oneActivityData.value.copy(photos = photos)
                            }

                            400 -> {
                                deletePhotoState.value = deletePhotoState.value.copy(false, R.string.error_400, true)
                            }

                            402 -> {
                                deletePhotoState.value = deletePhotoState.value.copy(false, R.string.error_402, true)
                            }

                            403 -> {
                                deletePhotoState.value = deletePhotoState.value.copy(false, R.string.error_forbidden, true)
                            }

                            else -> {
                                deletePhotoState.value = deletePhotoState.value.copy(false, R.string.error_unknown, true)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d("Logging", "Unknown error", e)
                deletePhotoState.value = deletePhotoState.value.copy(false, R.string.error_connect, true)
            }
        }
    }
}
