package com.gardavan.avajp

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each fetch runs on viewModelScope with Dispatchers.IO, so network calls stay off the main thread
 * and are cancelled when the ViewModel is cleared. Each one updates its own state holder through
 * copy(), so fields it does not set keep their previous values.
 */
class MainViewModel : ViewModel() {
    private var newToken: String? = null

    fun getAwards(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                awardList.value = awardList.value.copy(loading = true)
                val activitiesList = RetrofitHelper.activitiesList.getAwards(
                    getNewToken(),
                    athleteId
                )
                // isSuccessful covers only the HTTP status. The body carries its own error code,
                // which is checked separately below.
                if (activitiesList.isSuccessful) {
                    activitiesList.body()?.let {
                        // An error of 0 in the body means success. 404, 402 and 403 each map to
                        // their own message, and any other code maps to error_unknown.
                        when (it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for activity, no error")
                                awardList.value =
                                    awardList.value.copy(loading = false, awards = it)
                            }

                            404 -> awardList.value =
                                awardList.value.copy(
                                    loading = false,
                                    errorRes = R.string.error_no_activity
                                )

                            402 -> awardList.value =
                                awardList.value.copy(loading = false, errorRes = R.string.error_402)

                            403 -> awardList.value =
                                awardList.value.copy(
                                    loading = false,
                                    errorRes = R.string.error_forbidden_activity
                                )

                            else -> awardList.value =
                                awardList.value.copy(
                                    loading = false,
                                    errorRes = R.string.error_unknown
                                )
                        }
                    }
                } else {
                    awardList.value =
                        awardList.value.copy(loading = false, errorRes = R.string.error_server)
                }
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                awardList.value =
                    awardList.value.copy(loading = false, errorRes = R.string.error_connect)
            }
        }
    }

    /**
     * A non-null name always wins and lat/lon are ignored. Only when name is null does the search
     * go by coordinates, which default to 0.0, 0.0 when not passed.
     */
    fun getLocations(name: String?, lat: Double = 0.0, lon: Double = 0.0) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // searched is cleared when a search starts. Every completion path below, errors
                // included, sets it back to true.
                locationSearchState.value =
                    locationSearchState.value.copy(loading = true, searched = false)

                // getNewToken() is called on each request rather than read once.
                val response = if (name != null) {
                    RetrofitHelper.activitiesList.searchLocationsByName(getNewToken(), name)
                } else {
                    RetrofitHelper.activitiesList.searchLocationsByCoordinates(
                        getNewToken(),
                        lat,
                        lon
                    )
                }
                if (response.isSuccessful) {
                    response.body()?.let {
                        when (it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for activity, no error")
                                locationSearchState.value =
                                    locationSearchState.value.copy(
                                        loading = false,
                                        locations = it.locations,
                                        searched = true
                                    )
                            }

                            402 -> {
                                locationSearchState.value =
                                    locationSearchState.value.copy(
                                        loading = false,
                                        searched = true,
                                        errorRes = R.string.error_402
                                    )
                            }

                            else -> {
                                locationSearchState.value =
                                    locationSearchState.value.copy(
                                        loading = false,
                                        searched = true,
                                        errorRes = R.string.error_unknown
                                    )

                            }
                        }
                    }
                } else {
                    locationSearchState.value =
                        locationSearchState.value.copy(
                            loading = false,
                            searched = true,
                            errorRes = R.string.error_server
                        )
                }
            } catch (e: IOException) {
                locationSearchState.value =
                    locationSearchState.value.copy(
                        loading = false,
                        searched = true,
                        errorRes = R.string.error_unexpected
                    )
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                locationSearchState.value =
                    locationSearchState.value.copy(
                        loading = false,
                        searched = true,
                        errorRes = R.string.error_connect
                    )
            }
        }
    }

    fun getSegmentInfo(segmentId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                progressBar.value = true
                segmentStat.value = segmentStat.value.copy(loading = true)
                val activitiesList = RetrofitHelper.activitiesList.getSegment(
                    getNewToken(),
                    segmentId
                )
                if (activitiesList.isSuccessful) {
                    activitiesList.body()?.let {
                        when (it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for segment, no error")
                                // errorRes is reset to 0 here, so an error left from an earlier
                                // segment request does not stay next to fresh data. The other
                                // methods do not reset it on success.
                                segmentStat.value =
                                    segmentStat.value.copy(
                                        loading = false,
                                        segmentStat = it,
                                        errorRes = 0
                                    )
                            }

                            // Uses the same error_no_activity text as a missing activity in
                            // getAwards.
                            404 -> segmentStat.value =
                                segmentStat.value.copy(
                                    loading = false,
                                    errorRes = R.string.error_no_activity
                                )

                            402 -> segmentStat.value =
                                segmentStat.value.copy(
                                    loading = false,
                                    errorRes = R.string.error_402
                                )

                            else -> segmentStat.value =
                                segmentStat.value.copy(
                                    loading = false,
                                    errorRes = R.string.error_unknown
                                )
                        }
                    }
                } else {
                    segmentStat.value =
                        segmentStat.value.copy(loading = false, errorRes = R.string.error_server)
                }
            } catch (e: IOException) {
                segmentStat.value =
                    segmentStat.value.copy(loading = false, errorRes = R.string.error_unexpected)
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                segmentStat.value =
                    segmentStat.value.copy(loading = false, errorRes = R.string.error_connect)
            }
        }
    }

    fun getAchievements(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                achievementList.value = achievementList.value.copy(loading = true)
                val achievementsAthlete =
                    RetrofitHelper.activitiesList.getAchievementsAthlete(getNewToken(), athleteId)
                if (achievementsAthlete.isSuccessful) {
                    achievementsAthlete.body()?.let {
                        // Unlike getAwards and getSegmentInfo, there is no 404 branch here, so a
                        // 404 code in the body falls to error_unknown.
                        when (it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for Achievements, no error")

                                achievementList.value =
                                    achievementList.value.copy(
                                        loading = false,
                                        achievements = it.achievements
                                    )
                            }

                            402 -> achievementList.value =
                                achievementList.value.copy(
                                    loading = false,
                                    errorRes = R.string.error_402
                                )

                            else -> achievementList.value =
                                achievementList.value.copy(
                                    loading = false,
                                    errorRes = R.string.error_unknown
                                )
                        }
                    }
                } else {
                    achievementList.value =
                        achievementList.value.copy(loading = false, errorRes = R.string.error_server)
                }
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                achievementList.value =
                    achievementList.value.copy(loading = false, errorRes = R.string.error_connect)
            }
        }
    }
}
