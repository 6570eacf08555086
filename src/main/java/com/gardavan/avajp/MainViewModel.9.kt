package com.gardavan.avajp

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.AthleteRegistrationData
import com.gardavan.avajp.data.ChallengeData
import com.gardavan.avajp.data.ChallengeJoinData
import com.gardavan.avajp.data.FullStat
import com.gardavan.avajp.repository.RetrofitHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * errorId holds a string resource id to show, not a server code.
 */
data class StatState(
    val isLoading: Boolean = false,
    val data: FullStat? = null,
    val errorId: Int? = null,
    val errorOccurred: Boolean = false
)

data class DemoAuthState(
    val isLoading: Boolean = false,
    val isSuccess: Boolean = false,
    val error: String? = null
)

data class GetAthleteState(
    val isLoading: Boolean = false,
    val data: AthleteData? = null,
    val errorOccurred: Boolean = false,
    val errorId: Int? = null,
    val errorMessage : String? = null
)

/**
 * errorId holds the server's error code, or 1 for a non-2xx response, 2 for an IOException and 3
 * for any other exception.
 */
data class GetChallengeState(
    val isLoading: Boolean = false,
    val data: ChallengeData? = null,
    val errorOccurred: Boolean = false,
    val errorId: Int? = null
)

data class ContentState(
    val isLoading: Boolean = false,
    val goals: List<SportGoal> = emptyList(),
    val error: String? = null,
    val errorId: Int? = null,
    val patronLevel: Float = 0f
)

data class EventsListState(
    val isLoading: Boolean = false,
    val events : List<ActiveEvents>? = null,
    val error: String? = null,
    val errorId: Int? = null
)

/**
 * stats has no default, so every instance must be built with a StatsResponse.
 */
data class EventAthletesState(
    val isLoading: Boolean = false,
    var stats: StatsResponse,
    val athletes: List<StatsAthlete> = emptyList(),
    val errors: List<StatsError> = emptyList(),
    var isLoaded: Boolean = false,
    val error: String? = null,
    val errorId: Int? = null
)

data class SamplePlan(
    val athleteId: Int,
    val data: String
)

class MainViewModel(application: Application) : ViewModel() {

    private val application = application
    private var userId = 0
    var newToken: String? = null

    fun joinEvent(eventId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Both progress flags are cleared at the start and set back at the end, even when
                // the request fails.
                endProgress.value = false
                progressBar.value = true
                getChallengeState.value = getChallengeState.value.copy(
                    isLoading = true,
                    errorOccurred = false
                )

                val r: Response<ChallengeJoinData> = RetrofitHelper.authService.joinEvent(newToken, eventId)
                if (r.isSuccessful) {
                    val jsonData: ChallengeJoinData? = r.body()
                    jsonData?.let { data ->
                        when (data.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for join activity, no error")
                                // Zero means there is no message to show; any other value is a
                                // string resource id.
                                loadingResponse.intValue = 0

                                // Обновляем getChallengeState
                                val updatedData = getChallengeState.value.data!!.copy(
                                    status = data.status  // ✅ Используем JSON status напрямую
                                )
                                getChallengeState.value = getChallengeState.value.copy(
                                    data = updatedData
                                )
                                // Keeps oneActivityData's status the same as the challenge just
                                // updated.
                                oneActivityData.value = oneActivityData.value.copy(status = data.status)
                            }
                            402 -> {
                                loadingResponse.intValue = R.string.error_402
                            }
                            else -> {
                                loadingResponse.intValue = R.string.error_unknown
                            }
                        }
                        // Runs after every server code, success included, so errorId always holds
                        // the server's own error value (0 on success).
                        getChallengeState.value = getChallengeState.value.copy(isLoading = false, errorOccurred = true, errorId = data.error)
                    }
                } else {
                    loadingResponse.intValue = R.string.error_server
                    getChallengeState.value = getChallengeState.value.copy(isLoading = false, errorOccurred = true, errorId = 1)
                    // Closing the unread error body releases the underlying HTTP connection.
                    r.errorBody()?.close()
                }
            } catch (e: IOException) {
                loadingResponse.intValue = R.string.error_unexpected
                getChallengeState.value = getChallengeState.value.copy(isLoading = false, errorOccurred = true, errorId = 2)
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error connect", e)
                loadingResponse.intValue = R.string.error_connect
                getChallengeState.value = getChallengeState.value.copy(isLoading = false, errorOccurred = true, errorId = 3)
            }
            // Every exception is caught above, so both progress flags are restored on every path.
            endProgress.value = true
            progressBar.value = false
        }
    }

    /**
     * With the defaults, sport 2 is requested and a null year is passed on unchanged.
     */
    fun getFullStat(athleteId: Int, sport: Int = 2, year: Int? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only fields named in each copy change, so data or errorId from an earlier call stays
            // in place unless replaced.
            try {
                // Show loading state
                fullStat.value = fullStat.value.copy(isLoading = true)

                // newToken may still be null here and is passed on as is.
                val r : Response<FullStat> = RetrofitHelper.activitiesList.getFullStatistic(newToken, athleteId, sport, year)
                if (r.isSuccessful) {
                    val jsonData: FullStat? = r.body()
                    jsonData?.let { data ->
                        when (data.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for activity, no error")
                                fullStat.value = fullStat.value.copy(isLoading = false, data = data)
                            }
                            402 -> {
                                fullStat.value = fullStat.value.copy(isLoading = false, errorId = R.string.error_402)
                            }
                            403 -> {
                                fullStat.value = fullStat.value.copy(isLoading = false, errorId = R.string.error_forbidden_activity)
                            }
                            404 -> {
                                fullStat.value = fullStat.value.copy(isLoading = false, errorId = R.string.error_no_activity)
                            }
                            else -> {
                                fullStat.value = fullStat.value.copy(isLoading = false, errorId = R.string.error_unknown)
                            }
                        }
                    }
                }
                else {
                    fullStat.value = fullStat.value.copy(isLoading = false, errorId = R.string.error_server)
                }
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                fullStat.value = fullStat.value.copy(isLoading = false, errorId = R.string.error_connect)
            }
        }
    }

    fun getFullAthlete(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getAthleteState.value = getAthleteState.value.copy(isLoading = true)
                val r : Response<AthleteData> = RetrofitHelper.activitiesList.getAthlete(newToken, athleteId)
                if (r.isSuccessful) {
                    val jsonData: AthleteData? = r.body()
                    jsonData?.let { data ->
                        when (data.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for athlete, no error")
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, data = data, errorOccurred = true)
                            }
                            402 -> {
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, errorOccurred = true, errorId = R.string.error_402)
                            }
                            403 -> {
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, errorOccurred = true, errorId = R.string.error_forbidden_activity)
                            }
                            404 -> {
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, errorOccurred = true, errorId = R.string.error_no_activity)
                            }
                            else -> {
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, errorOccurred = true, errorId = R.string.error_unknown)
                            }
                        }
                    }
                }
                else {
                    getAthleteState.value = getAthleteState.value.copy(isLoading = false, errorOccurred = true, errorId = R.string.error_server)
                }
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                getAthleteState.value = getAthleteState.value.copy(isLoading = false, errorOccurred = true, errorId = R.string.error_connect)
            }
        }
    }

    /**
     * Runs on the IO dispatcher and is cancelled with viewModelScope when the ViewModel is
     * cleared.
     */
    fun saveAthleteData(athleteData: AthleteData) {
        viewModelScope.launch(Dispatchers.IO) {
            saveAthleteDataInBackground(athleteData)
        }
    }

    /**
     * Same dispatcher and cancellation as saveAthleteData.
     */
    fun registrationAthlete(athleteData: AthleteRegistrationData) {
        viewModelScope.launch(Dispatchers.IO) {
            registrationAthleteInBackground(athleteData)
        }
    }

}
