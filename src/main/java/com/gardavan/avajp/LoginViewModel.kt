/*
 * Handles sign-in, sign-out, athlete lookup and activity requests against
 * RetrofitHelper.authService, and keeps the stored settings token mirrored into observable UI
 * state. A successful login stores the returned api_key in token and in the data store, then calls
 * getAthleteInfo, which stores the athlete id and name the same way. progressBar, imageErrorAuth
 * and isSuccessLoading are flags shared by login, logout and getAthleteInfo, so overlapping calls
 * toggle the same values. The suspend functions return Result values instead of touching UI state.
 */
package com.gardavan.avajp

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.LoginData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.RetrofitHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.util.Locale

//ViewModel
class LoginViewModel(application: Application): AndroidViewModel(application) {

    /**
     * Receives response.isSuccessful from login and getAthleteInfo through postValue, which is
     * allowed from the IO coroutines they run on.
     */
    private val loginRequestLiveData = MutableLiveData<Boolean>()
    val isSuccessLoading = mutableStateOf(false)
    /**
     * Compose copy of the token: filled by the settings collector in init, set directly by login
     * and cleared by logout.
     */
    val token = mutableStateOf("")
    val imageErrorAuth = mutableStateOf(false)
    val progressBar = mutableStateOf(false)
    private val settingsDataStore = DataStoreManager(application)
    /**
     * LiveData copy of the stored token, overwritten on every settings emission.
     */
    val token2 = MutableLiveData(("s"))

    /**
     * Plain, non-observable copy of the same token, set only by the init collector.
     */
    var token3: String = ""
    var state: MutableState<ScreenState> = mutableStateOf(ScreenState())

    init {
        // Collects for the whole ViewModel lifetime; the switch to Main is needed because
        // LiveData's value setter must run on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            settingsDataStore.settings.collect { settingsData ->
                withContext(Dispatchers.Main) {
                    token2.value = settingsData.token
                    token.value = settingsData.token
                    token3 = settingsData.token
                }
            }
        }
    }



    /**
     * Sends the current token to the logout endpoint and, only on an HTTP success, saves settings
     * with an empty token and clears the token state.
     */
    fun logout(context: Context) {
        val prefs = DataStoreManager(context)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                progressBar.value = true;
                val response = RetrofitHelper.authService.logout(token.value)
                if (response.isSuccessful) {
                    // This child coroutine uses viewModelScope's default main dispatcher, so
                    // progressBar is set to false without waiting for the save to finish.
                    viewModelScope.launch {
                        prefs.saveSettings( SettingsData(
                            token = ""
                        )
                        )
                        token.value = ""
                    }

                    progressBar.value = false
                } else {
                    // Closing the error body releases the underlying connection.
                    response.errorBody()?.close()
                    progressBar.value = false
                }

            } catch (ex: Exception) {
                Log.d("Logging", "Error Authentication", ex)
                progressBar.value = false

            }
        }
    }

    /**
     * Fetches athlete data for the given token and persists the athlete id and display name when
     * the body reports error 0.
     */
    fun getAthleteInfo(token: String, context: Context) {
        val prefs = DataStoreManager(context)
        var athletedata: AthleteData? = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                progressBar.value = true;
                val response = RetrofitHelper.authService.getAthleteData(token)
                if (response.isSuccessful) {
                    isSuccessLoading.value = true
                    response.body()?.let {
                        // An HTTP success is not enough; the payload's error field must be 0
                        // before anything is saved.
                        if (it.error == 0) {
                            athletedata = it
                            Log.d("Logging", "Response Athlete ID: " + athletedata?.athlete_id)
                            viewModelScope.launch {
                                // The name is stored as first and last name joined by a space,
                                // e.g. "Ann" and "Lee" become "Ann Lee".
                                prefs.saveSettings(SettingsData(
                                    athleteId = athletedata!!.athlete_id,
                                    athleteName = athletedata!!.firstname +" "+athletedata!!.lastname,
                                ) )
                            }

                        } else {
                            Log.d("my", "Get data failure")
                        }
                    }
                } else {
                    // Shows the auth-error image for 1500 ms, then hides it and closes the body;
                    // progressBar stays true throughout that delay.
                    response.errorBody()?.let {
                        imageErrorAuth.value = true
                        delay(1500)
                        imageErrorAuth.value = false
                        it.close()
                    }
                }

                // Posts the HTTP result only, so a body with a nonzero error still posts true.
                loginRequestLiveData.postValue(response.isSuccessful)
                progressBar.value = false

            } catch (ex: Exception) {
                Log.d("Logging", "Error Authentication", ex)
                progressBar.value = false
            }
        }
    }

    /**
     * Authenticates with email and password and reports a device label built from the manufacturer
     * and model.
     */
    fun login(email: String, password: String, context: Context) {
        val prefs = DataStoreManager(context)
        var tokendata: LoginData? = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                progressBar.value = true;
                // The manufacturer gets a capitalised first letter, e.g. "xyz" and "Z1" become
                // "Xyz Z1".
                val response: Response<LoginData> = RetrofitHelper.authService.login(
                    login = email, password = password,
                    device=Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) } + " " +  Build.MODEL
                )
                if (response.isSuccessful) {
                    // Waits 1500 ms before isSuccessLoading is set to true.
                    delay(1500)
                    isSuccessLoading.value = true
                    response.body()?.let {
                        if (it.error == 0) {
                            tokendata = it
                            Log.d("Logging", "Response TokenDto received")
                            // token.value is set here, before the save below, so the call to
                            // getAthleteInfo receives the new key.
                            token.value = tokendata!!.api_key
                            viewModelScope.launch {
                                prefs.saveSettings(SettingsData(
                                    token = tokendata!!.api_key
                                ) )
                            }
                            // getAthleteInfo starts its own coroutine, so its progressBar changes
                            // interleave with the ones in this method.
                            getAthleteInfo(token.value, context)

                        } else {
                            Log.d("my", "Login failure")
                        }
                    }
                } else {
                    response.errorBody()?.let {
                        imageErrorAuth.value = true
                        delay(1500)
                        imageErrorAuth.value = false
                        it.close()
                    }
                }

                loginRequestLiveData.postValue(response.isSuccessful)
                progressBar.value = false

            } catch (ex: Exception) {
                Log.d("Logging", "Error Authentication", ex)
                progressBar.value = false
            }
        }
    }

    /**
     * Maps one page of activities to a Result: error 0 gives the list; a nonzero error gives a
     * failure "error: N"; an HTTP failure gives "query"; an exception is wrapped as a failure.
     */
    private suspend fun getItems2(page: Int, pageSize: Int, token: String): Result<List<ActivityData>> {

        Log.d("svhttp","LVM Token set:"+token.isNotEmpty())
        try {

            val response =
                RetrofitHelper.authService.getActivitiesPage(token, page)


            if (response.isSuccessful) {
                response.body().let {
                    if (it != null) {
                        if (it.error == 0) {
                            Log.d("svhttp", "Success request, no error")

                            return Result.success(it.activities)

                        } else {
                            Log.d("svhttp", "Success request, but error: "+it.error)
                            return Result.failure(Throwable("error: "+it.error))
                        }
                    }
                }
            } else {
                Log.d("svhttp","Unsuccessful request")
                return Result.failure(Throwable("query"))

            }


        } catch (ex: Exception) {
            Log.d("svhttp", "Error Authentication", ex)
            // fillInStackTrace returns the same exception, with its stack trace reset to this
            // point.
            return Result.failure(ex.fillInStackTrace())

        }
        // Reached only when a successful response has a null body, which yields an empty list.
        return Result.success(listOf())

    }

    /**
     * The token parameter is only logged; the request uses the token read from the settings flow.
     */
    public suspend fun getActivity(activityId: Int,
                                   token: String, context: Context
    ):  Result<ActivityData>{

        var settingToken: String = ""

        // Each emission overwrites settingToken, so the request uses the last token collected.
        settingsDataStore.settings.collect { settingsData ->
            settingToken = settingsData.token
            Log.d("svhttp","Activity settings token set:"+settingsData.token.isNotEmpty())
        }
        Log.d("svhttp","token set:"+token.isNotEmpty())
        Log.d("svhttp","Settings token set:"+settingToken.isNotEmpty())


        try {

            val response =
                RetrofitHelper.authService.getActivity(settingToken, activityId)


            // Unlike getItems2, a non-null body is returned as-is, with no check of an error
            // field.
            if (response.isSuccessful) {
                response.body().let {
                    if (it != null) {
                        Log.d("svhttp", "Success request for activity, no error")
                        Log.d("svhttp", "Title: "+it.title)

                        return Result.success(it)

                    }
                }
            } else {
                Log.d("svhttp","Unsuccessful request")
                // Any non-2xx status becomes a failure whose message is "query".
                return Result.failure(Throwable("query"))

            }


        } catch (ex: Exception) {
            Log.d("svhttp", "Error Authentication", ex)
            return Result.failure(ex.fillInStackTrace())

        }
        // A successful response with an empty body still counts as success and yields an empty
        // activity.
        return Result.success(ActivityData(
        ))
    }
}
