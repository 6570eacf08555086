/*
 * Backs the screens of an app about athletes' activities. It keeps recorded tracks in a Room
 * database, follows the settings held in a DataStore, and sends the app's server requests through
 * Retrofit, publishing each outcome as Compose state. Each request method launches a coroutine in
 * viewModelScope, mostly on Dispatchers.IO, and takes its token from getNewToken or from an
 * argument. It calls RetrofitHelper.authService and turns the body's error field into a state
 * copy, where 0 means success and other codes become R.string ids. Several requests share
 * progressBar, loadingResponse and endProgress, so whichever finishes last decides what those
 * hold. The activity feed loads page by page through a DefaultPaginator whose onRequest calls
 * getItems, and two factories build the view model from a DataStoreManager and a MainDB.
 */
package com.gardavan.avajp

import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.gardavan.avajp.data.ActivitiesData
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.AthleteRegistrationData
import com.gardavan.avajp.data.ChallengeJoinData
import com.gardavan.avajp.data.CommentAnswer
import com.gardavan.avajp.data.EquipmentData
import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.FollowersDataAnswer
import com.gardavan.avajp.data.FollowsDataAnswer
import com.gardavan.avajp.data.FullStat
import com.gardavan.avajp.data.LogoutData
import com.gardavan.avajp.data.MemberData
import com.gardavan.avajp.data.PhotoData
import com.gardavan.avajp.data.PrivacyData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.db.MainDB
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.OtherUtil
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response

/**
 * Immutable holder for a sign-in attempt's loading and success flags; error stays null unless a
 * message is put into it through copy().
 */
data class DemoAuthState(
    val isLoading: Boolean = false,
    val isSuccess: Boolean = false,
    val error: String? = null
)

/**
 * Immutable content state in which error can carry message text while errorId can carry an id;
 * both start as null, and patronLevel starts at 0.
 */
data class ContentState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val errorId: Int? = null,
    val patronLevel: Float = 0f
)

/**
 * Carries the same loading flag and the same pair of text and id errors as ContentState, without
 * patronLevel; each field changes only by building a copy.
 */
data class EventsListState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val errorId: Int? = null
)

/**
 * isLoaded is declared var, so it can be changed on an existing instance, whereas the other three
 * fields change only by building a copy.
 */
data class EventAthletesState(
    val isLoading: Boolean = false,
    var isLoaded: Boolean = false,
    val error: String? = null,
    val errorId: Int? = null
)

/**
 * Pairs an athlete id with a data string; as a data class, two plans are equal and hash alike when
 * both fields match.
 */
data class SamplePlan(
    val athleteId: Int,
    val data: String
)

/**
 * The constructor takes the settings store and the database, so the default no-argument ViewModel
 * creation cannot build it; ViewModelFactory and the companion factory supply both. datastore is
 * internal, so other code in the module can reach it through the view model.
 */
class MainViewModel(
    internal val datastore: DataStoreManager,
    private val db: MainDB
) : ViewModel() {

    // Subscribe on database
    // All tracks from room
    val tracks:Flow<List<TrackItem>> = db.getDao().getAllTracks()
    /**
     * Track title input; insertTrack and updateTrack set it back to an empty string once their
     * database write has returned.
     */
    val title = mutableStateOf("")
    /**
     * Written by the settings collector in init on every emission. In this class it is read only
     * in log lines and once by the token initializer further down.
     */
    var newToken = ""

    /**
     * Replaced by the collector in init with each settings value. joinEvent reads athleteId and
     * athleteName from it, so it holds the defaults of SettingsData until the first emission
     * arrives.
     */
    var mySettings = SettingsData()
    /**
     * The same settings flow, handed on for collectors outside the view model; collecting it here
     * or elsewhere does not touch mySettings.
     */
    var allSettings: Flow<SettingsData> = datastore.settings

    // Check loading from server. Becomes true only after a page with at least one item. Nothing
    // here sets it back to false, and refreshAllItems leaves it as is.
    val isSuccessLoading = mutableStateOf(false)

    // Resources, events, errors
    var state = mutableStateOf(ScreenState())
    /**
     * Each holder below is updated by assigning .value a copy of the current object with a few
     * fields changed, so any field not named in that copy keeps the value an earlier request left
     * in it.
     */
    var fullStat = mutableStateOf(StatState())
    var segmentStat = mutableStateOf(SegmentState())
    /**
     * Written by deleteComment: success sets its commentId to the deleted id and error to 0, and
     * any failure leaves commentId as it was and stores an R.string id in error.
     */
    var commentDeleteStat = mutableStateOf(CommentDeleteState())
    var awardList = mutableStateOf(AwardsState())
    var achievementList = mutableStateOf(AchievementsState())
    var athleteSearchList = mutableStateOf(AthleteSearchState())
    /**
     * Written by subscribe; success stores the role from the server's answer, and every completion
     * path sets endReached to true.
     */
    var subscribeState = mutableStateOf(SubscribeState())
    var getAthleteState = mutableStateOf(GetAthleteState())
    var getPrivacyState = mutableStateOf(GetPrivacyState())
    var locationSearchState = mutableStateOf(LocationSearchState())
    /**
     * Shared by deletePhoto and sendPhoto, so a finished upload and a finished deletion look the
     * same apart from the error value they leave.
     */
    var deletePhotoState = mutableStateOf(PhotoProgress())
    /**
     * Written by sendAvatar; on success it also carries the version the server returned for the
     * new picture.
     */
    var updateAvatarState = mutableStateOf(AvatarProgress())
    /**
     * Shared by the count, list and delete notification requests, so an error from one of them
     * replaces the error another one left.
     */
    var getNotificationState = mutableStateOf(GetNotificationsState())
    var getEquipmentState = mutableStateOf(GetEquipmentState())
    /**
     * Written by both setEquipment and deleteEquipment, so a reader cannot tell from this state
     * alone which of the two finished.
     */
    var setEquipmentState = mutableStateOf(SetEquipmentState())
    var captionState = mutableStateOf(CaptionState())
    /**
     * getChallenge fills its data; joinChallenge and joinEvent change only the member flag of that
     * data, and joinEvent also sets its isLoading, endReached and error.
     */
    var getChallengeState = mutableStateOf(GetChallengeState())
    /**
     * getChallenges is the only method here that writes it; the holder is a val, so only its value
     * is ever swapped.
     */
    val getChallengesState = mutableStateOf(GetChallengesState())
    var likeState = mutableStateOf(LikeProgress())
    /**
     * Posted with response.isSuccessful by login, vkLogin and getAthleteInfo. postValue is used
     * because those run on IO threads, and a successful login can post twice, once from login and
     * once from getAthleteInfo.
     */
    private val loginRequestLiveData = MutableLiveData<Boolean>()
    /**
     * Shared progress flag set by login, logout, vkLogin, getActivity, saveActivity, addPost,
     * getAthleteInfo, joinChallenge, joinEvent, getSegmentInfo and deleteActivity, and set to true
     * by updateTrack. With overlapping requests, the last one to write decides what the screen
     * shows.
     */
    val progressBar = mutableStateOf(false)
    /**
     * getActivity, saveActivity, addPost and joinEvent set it to true when they finish; only
     * joinEvent sets it back to false, at its start.
     */
    val endProgress = mutableStateOf(false)
    /**
     * Starts at 1. deleteActivity sets 2 while its request runs, then 0 on success or an R.string
     * id on failure; for example, a body error of 403 leaves R.string.error_forbidden here.
     */
    val deletedResult = mutableIntStateOf(1)
    /**
     * 0 means no message, and any other value is an R.string id. login, getActivity, saveActivity,
     * addPost, joinChallenge and joinEvent all write it, so each of them can replace a message
     * another one left.
     */
    val loadingResponse = mutableIntStateOf(0)
    /**
     * Set by comment() to the new comment's id only when the server answers with error 0; the next
     * successful comment replaces it.
     */
    var commentId = mutableIntStateOf(0)
    /**
     * Set by addPost to the id the server gives the new post; any failure leaves the previous id
     * in place.
     */
    var activityId = mutableIntStateOf(0)
    /**
     * followers() replaces this list wholesale rather than merging into it, and follows() does the
     * same with followsList.
     */
    var followersList = mutableStateOf(listOf<FollowersData>())
    var followsList = mutableStateOf(listOf<FollowersData>())
    /**
     * Progress flag for comment(), true while that request runs and false after it ends or throws.
     */
    val progressLike = mutableStateOf(false)
    /**
     * Notification count from getTotalNotifications, set only when the server answers with error
     * 0; readNotifications and deleteNotifications leave it as it is.
     */
    var totalNotification = mutableIntStateOf(0)
    /**
     * Filled by getActivity with the whole answer; deletePhoto, sendPhoto and joinEvent each
     * assign a copy with changed photos or members.
     */
    val oneActivityData = mutableStateOf(ActivityData())

    // Check loading in followers/follows lists
    val followersLoading = mutableStateOf(false)
    /**
     * Starts true, and follows() only ever sets it to false, so it reads as loading until the
     * first follows() call has ended.
     */
    val followsLoading = mutableStateOf(true)

    // Progress on unsubscription
    val unsubscribeLoading = mutableStateOf(false)

    // Observe settings changes and update fields
    init {
        // The collector runs on IO for as long as the settings flow keeps emitting or until
        // viewModelScope is cancelled, so newToken and mySettings are written from that background
        // thread.
        viewModelScope.launch (Dispatchers.IO) {
            datastore.settings.collect { setting ->
                // Save token
                newToken = setting.token

                // The whole settings value is kept so joinEvent can read the athlete id and name
                // without suspending on the flow.
                mySettings = setting
            }
        }
    }

    /**
     * Copies newToken once, when this initializer runs, and later writes to newToken do not reach
     * it. login and vkLogin assign the new key here directly, while the requests in this class
     * take their token from getNewToken or from an argument.
     */
    val token = mutableStateOf(newToken)

    /**
     * onRequest reads the token on every call, so each page request uses the latest token from
     * settings. Each request asks for 10 items, results are appended, and an empty page sets
     * endReached.
     */
    private val paginator = DefaultPaginator(
        initialKey = state.value.page,
        onLoadUpdated = {
            state.value = state.value.copy(isLoading = it)
        },
        onRequest = { nextPage, _id ->
            getItems(page = nextPage, pageSize = 10, token = getNewToken(), athleteId = _id)
        },

        getNextKey = { state.value.page + 1 },
        onError = {
            state.value = state.value.copy(error = it?.localizedMessage)
        },
        onSuccess = { items, newKey ->
            state.value =
                state.value.copy(
                    items = state.value.items + items,
                    page = newKey,
                    // Gets TRUE when screen reach to the end of list
                    endReached = items.isEmpty()
                )
            if (items.isNotEmpty()) isSuccessLoading.value = true
        }
    )

    // The token as stored now, read again for every request
    private suspend fun getNewToken(): String = datastore.settings.first().token

    // Returns the track by id
    fun getTrack(trackId:Int):Flow<TrackItem> {
        // Hands on the dao's flow for this id unchanged, so collectors receive every value the dao
        // emits for that track.
        return db.getDao()
            .getTrack(trackId)
    }

    // Insert in DB
    suspend fun insertTrack(trackItem: TrackItem):Long {
        // Returns the id of the newly inserted row
        val id = db.getDao().insertTrack(trackItem)
        Log.d("my", "Last in VM: $id")
        // Clear input
        title.value = ""
        // This is a suspend function, so it runs in the caller's coroutine; title is cleared only
        // after the insert returned without throwing.
        return id
    }

    /**
     * Launched without a dispatcher, so it runs on viewModelScope's main dispatcher; title and
     * progressBar change only after the dao's update has returned.
     */
    fun updateTrack(trackItem: TrackItem) = viewModelScope.launch {
        db.getDao().updateTrack(trackItem)
        title.value = ""
        progressBar.value = true
    }

    /**
     * Also runs on viewModelScope's main dispatcher; no view model state changes after the delete.
     */
    fun deleteTrack(trackItem: TrackItem) = viewModelScope.launch {
        db.getDao().deleteTrack(trackItem)
    }

    fun getToken() = viewModelScope.launch(Dispatchers.IO) { datastore.getToken() }

    /**
     * Hands the local track id and the server activity id to the dao's syncTrack, on
     * viewModelScope's main dispatcher; the returned job ends when the dao call does.
     */
    fun setActivityId(id: Int, activityId: Int) = viewModelScope.launch { db.getDao().syncTrack(id, activityId) }


    /**
     * athleteId travels through the paginator to getItems: null asks for the general activity
     * pages, and any other value asks for that athlete's pages.
     */
    fun loadNextItems(athleteId: Int? = null) {
        viewModelScope.launch {
            // Each call asks the paginator for the next page, whose number getNextKey gives as
            // state.value.page + 1; onSuccess then appends the items and stores the new page.
            paginator.loadNextItems(athleteId)
        }
    }

    fun refreshAllItems() {
        viewModelScope.launch {
            // The state is replaced by a fresh ScreenState first, so onSuccess appends the
            // reloaded page to its items rather than to the old list.
            state.value = ScreenState()
            paginator.reset()
            // Called without an athlete id, so a refresh always reloads the general pages, even if
            // the list was showing one athlete's activities.
            paginator.loadNextItems()
        }
    }

    // Login
    fun login(email: String, password: String) {
        // Runs on IO, so progressBar and loadingResponse are written from a background thread, and
        // loginRequestLiveData has to be set with postValue.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                progressBar.value = true
                // Clears any earlier message so that loadingResponse reflects only this attempt's
                // outcome.
                loadingResponse.intValue = 0
                val apiService = RetrofitHelper.authService

                // Device name: manufacturer with a capitalised first letter, then the model
                val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) }
                // The device string is the manufacturer with its first letter capitalised, a
                // spaced dash and Build.MODEL; for example, a manufacturer of "acme" gives "Acme -
                // " followed by the model.
                val response = apiService.login(email, password, "$manufacturer - ${Build.MODEL}")

                // An HTTP success can still carry a refusal: the body's error field separates a
                // valid key (0) from wrong credentials (401), too many attempts (429) and any
                // other code.
                if (response.isSuccessful) {
                    // Set before the error code is read, so it becomes true even when the server
                    // refused the credentials.
                    isSuccessLoading.value = true
                    // A null body skips the code check entirely, so no token is set and
                    // loadingResponse stays 0.
                    if (response.body() != null) {
                        when (response.body()!!.error) {
                            0 -> {
                                Log.d("Logging", "Response TokenDto received")
                                // The key goes into the Compose token at once; the stored copy is
                                // written by persistLoginSettings in a coroutine of its own.
                                token.value = response.body()!!.api_key
                                // Launched on viewModelScope's main dispatcher and not awaited, so
                                // the code after it runs whether or not the settings have been
                                // saved yet.
                                viewModelScope.launch {
                                    persistLoginSettings(this@MainViewModel, response.body()!!)
                                }
                                // The key is passed directly because persistLoginSettings may not
                                // have stored it yet, and getNewToken could still return the
                                // previous stored token.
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
                                // Any other code, for example 500 inside an HTTP 200 answer, shows
                                // error_unknown.
                                loadingResponse.intValue = R.string.error_unknown
                            }
                        }
                    }
                } else {
                    // The unread error body is closed so the connection it holds is released.
                    response.errorBody()?.close()
                    loadingResponse.intValue = R.string.error_server
                    Log.d("Logging", "Error in server")
                }
                // Posts whether the HTTP call succeeded, not whether the login was accepted: an
                // HTTP 200 answer with error 401 still posts true.
                loginRequestLiveData.postValue(response.isSuccessful)
                progressBar.value = false
            }
            catch (e: IOException) {
                // IOException has to stay ahead of the general Exception handler below; reversed,
                // the general handler would take these failures and they would show error_connect
                // instead of error_unexpected.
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

    /**
     * Logs out the key currently in settings, read through getNewToken, rather than the one in
     * token.value.
     */
    fun logout() {
        viewModelScope.launch (Dispatchers.IO) {
            try {
                Log.d("my", "Neww token: [redacted]")
                progressBar.value = true
                val apiService = RetrofitHelper.authService
                val response = apiService.logout(getNewToken())
                if (response.isSuccessful) {
                    // Settings are cleared only when the HTTP call succeeds; the body's error
                    // field is not checked, and a failed call leaves the stored login as it was.
                    viewModelScope.launch { clearLoginSettings(this@MainViewModel)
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

    /**
     * Follows login's steps, except that the device name comes from OtherUtil.getDeviceName,
     * settings are saved by vkLoginSaveSettings, and loadingResponse is never set, so a refused
     * login leaves no message.
     */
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
                                token.value = response.body()!!.api_key
                                viewModelScope.launch {
                                    // Launched on the main dispatcher and not awaited, as in
                                    // login.
                                    vkLoginSaveSettings(response.body()!!)
                                }
                                // Given the new key directly, for the same reason as in login: the
                                // stored token may not have been saved yet.
                                getAthleteInfo(response.body()!!.api_key)
                            }
                            else -> {
                                Log.d("my", "Login failure")
                            }
                        }
                    }
                } else response.errorBody()?.close()
                // As in login, this posts HTTP success even when the body's error was not 0.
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
     * isLoading is set before the try, so it is already true when getNewToken or the request
     * throws; every outcome below sets it back to false.
     */
    fun like (activityId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            likeState.value = likeState.value.copy(isLoading = true)
            try {
                Log.d("my", "LKS: ${likeState.value}")
                val apiService = RetrofitHelper.authService
                val response = apiService.addLike(getNewToken(), activityId)

                if (response.isSuccessful) {
                    val likeData = response.body()
                    if (likeData != null) {
                        // Only error 0 replaces totalLikes with the server's count; every other
                        // outcome keeps the previous count and stores an R.string id in
                        // errorMessageResId.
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
                    // An HTTP failure is reported here as error_connect, whereas several other
                    // methods report it as error_server.
                    response.errorBody()?.close()
                    likeState.value = likeState.value.copy(isLoading = false, errorMessageResId = R.string.error_connect, liked = true)
                }
            } catch (e: Exception) {
                Log.d("Logging", "Error getting information", e)
                likeState.value = likeState.value.copy(isLoading = false, errorMessageResId = R.string.error_unknown, liked = true)
            }
        }
    }

    /**
     * athleteId 0 selects the signed-in user's followers; any other id asks for that athlete's
     * followers.
     */
    fun followers(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("svhttp", "Token present: ${!token.value.isNullOrEmpty()}, newToken present: ${newToken.isNotEmpty()}")
                // Set inside try, after the log line, and cleared again on every path below, HTTP
                // failure and exceptions included.
                followersLoading.value = true
                val apiService = RetrofitHelper.authService
                val response = if (athleteId == 0) apiService.getMyFollowers(getNewToken()) else
                    apiService.getAthleteFollowers(getNewToken(), athleteId)
                if (response.isSuccessful) {
                    val dataFollowers: FollowersDataAnswer? = response.body()
                    dataFollowers?.let {
                        if (it.error == 0) {
                            // The list is replaced, not merged, so a second call for another
                            // athlete overwrites the first one's followers.
                            followersList.value = it.followers
                            Log.d("svhttp", "Size: ${it.followers}")
                        } else {
                            followersList.value = listOf(FollowersData())
                            Log.e("svhttp", "Error getting followers ${it.error}")
                        }
                        followersLoading.value = false
                    }
                } else {
                    response.errorBody()?.close()
                }
                // Also reached after the let block, so the flag is cleared when the body was null
                // or the HTTP call failed.
                followersLoading.value = false
            } catch (e: Exception) {
                Log.e("svhttp", "Error getting information", e)
                followersLoading.value = false
            }
        }
    }

    /**
     * athleteId 0 selects the accounts the signed-in user follows; any other id asks for those of
     * that athlete.
     */
    fun follows(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("svhttp", "Token present: ${!token.value.isNullOrEmpty()}, newToken present: ${newToken.isNotEmpty()}")
                val apiService = RetrofitHelper.authService
                val response = if (athleteId == 0) apiService.getMyFollows(getNewToken()) else
                    apiService.getAthleteFollows(getNewToken(), athleteId)
                if (response.isSuccessful) {
                    val dataFollows: FollowsDataAnswer? = response.body()
                    dataFollows?.let {
                        if (it.error == 0) {
                            // Replaced wholesale, as in followers(), so only the latest request's
                            // accounts remain.
                            followsList.value = it.follows
                            Log.d("svhttp", "Size: ${it.follows}")
                        } else {
                            followsList.value = listOf(FollowersData())
                            Log.e("svhttp", "Error getting information ${it.error}")
                        }
                    }
                } else {
                    response.errorBody()?.close()
                }
            } catch (e: Exception) {
                Log.e("svhttp", "Error getting follows", e)
            }
            // Placed outside try, so the flag is cleared after success, HTTP failure, a null body
            // or any caught exception.
            followsLoading.value = false
        }
    }

    /**
     * The result is only logged: neither followsList nor followersList changes, so they keep
     * listing the athlete until follows() or followers() runs again.
     */
    fun unsubscribe(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("Logging", "Token present: ${!token.value.isNullOrEmpty()}, newToken present: ${newToken.isNotEmpty()}")
                unsubscribeLoading.value = true
                val apiService = RetrofitHelper.authService
                val response = apiService.unsubscribe(getNewToken(), athleteId)
                if (response.isSuccessful) {
                    val unFollow: LogoutData? = response.body()
                    unFollow?.let {
                        Log.d("svhttp", "Unsubscribe: $athleteId = ${unFollow.error}")
                    }
                } else {
                    response.errorBody()?.close()
                }
                unsubscribeLoading.value = false
            } catch (e: Exception) {
                Log.e("svhttp", "Error unsubscribe information", e)
                unsubscribeLoading.value = false
            }
        }
    }

    /**
     * Uses progressLike as its progress flag; commentId changes only when the server answers with
     * error 0.
     */
    fun comment(activityId: Int, text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("svhttp", "Token present: ${!token.value.isNullOrEmpty()}, newToken present: ${newToken.isNotEmpty()}")
                progressLike.value = true
                val apiService = RetrofitHelper.authService
                val response = apiService.addComment(getNewToken(), activityId, text)
                if (response.isSuccessful) {
                    // Set on any HTTP success, before the body's error code has been checked.
                    isSuccessLoading.value = true
                    val answer: CommentAnswer? = response.body()
                    answer?.let {
                        if (it.error == 0) {
                            Log.d("svhttp", "Likes: ${it.comment_id}")
                            // The new id replaces the previous one, so only the latest comment's
                            // id is kept.
                            commentId.intValue = it.comment_id
                        } else {
                            Log.d("svhttp", "Get data failure")
                        }
                    }
                } else {
                    response.errorBody()?.close()
                }
                progressLike.value = false
            } catch (e: Exception) {
                Log.d("svhttp", "Error getting information", e)
                progressLike.value = false
            }
        }
    }

    /**
     * Reports through commentDeleteStat: error 0 together with the commentId means the comment was
     * deleted, and an R.string id in error means it was not.
     */
    fun deleteComment(commentId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // isLoading is set on the held object without assigning a new value; each outcome
                // below then assigns a copy with isLoading false.
                commentDeleteStat.value.isLoading = true
                val apiService = RetrofitHelper.authService
                val response =
                    apiService.deleteComment(getNewToken(), commentId)
                if (response.isSuccessful) {
                    val dataResponse = response.body()
                    dataResponse?.let {
                        // API error codes map to string resources; error 0 means no error, and
                        // only success records the deleted commentId.
                        when (it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for delete comment, no error")
                                commentDeleteStat.value = commentDeleteStat.value.copy(
                                    isLoading = false,
                                    commentId = commentId,
                                    error = 0
                                )
                            }

                            // 400 and 402 have their own messages; any other non-zero code gets
                            // error_unknown.
                            400 -> commentDeleteStat.value = commentDeleteStat.value.copy(
                                isLoading = false,
                                error = R.string.error_400
                            )

                            402 -> commentDeleteStat.value = commentDeleteStat.value.copy(
                                isLoading = false,
                                error = R.string.error_402
                            )

                            else -> commentDeleteStat.value = commentDeleteStat.value.copy(
                                isLoading = false,
                                error = R.string.error_unknown
                            )
                        }
                    }
                } else commentDeleteStat.value = commentDeleteStat.value.copy(
                    isLoading = false,
                    error = R.string.error_server
                )
            } catch (e: IOException) {
                // Reached for IO failures, which the order of handlers keeps away from the general
                // handler below.
                commentDeleteStat.value = commentDeleteStat.value.copy(
                    isLoading = false,
                    error = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                commentDeleteStat.value =
                    commentDeleteStat.value.copy(isLoading = false, error = R.string.error_connect)
            }
        }
    }

    /**
     * Loads one activity into oneActivityData; success also sets loadingResponse to 0, which
     * clears any message an earlier request left there.
     */
    fun getActivity(activityId: Int) {
        //Получение данных об активности

        viewModelScope.launch(Dispatchers.IO) {

            try {

                progressBar.value = true

                val service = RetrofitHelper.authService
                val response = service.getActivity(getNewToken(), activityId)
                if (response.isSuccessful) {
                    response.body()?.let { body ->
                        when (body.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for activity, no error")
                                // The whole body becomes the shown activity, so its photos,
                                // members and member flag come from this answer until deletePhoto,
                                // sendPhoto or joinEvent edit them.
                                oneActivityData.value = body
                                loadingResponse.intValue = 0
                            }

                            // For any non-zero code oneActivityData keeps the activity loaded
                            // before and only loadingResponse changes; for example, 404 sets it to
                            // error_no_activity.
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
                        // These two flags change here only when a body was parsed; the HTTP
                        // failure branch and the handlers below set them too.
                        progressBar.value = false
                        endProgress.value = true
                    }
                } else {
                    // Every unsuccessful HTTP status, whatever its number, gives the same
                    // error_server message.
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
     * Sends an activity's editable fields; success sets loadingResponse to 0 but leaves
     * oneActivityData as it was, so the shown activity is not reloaded here.
     */
    fun saveActivity(activityData: ActivityData) {
        //Сохранение данных об активности

        viewModelScope.launch(Dispatchers.IO) {

            try {

                progressBar.value = true

                val service = RetrofitHelper.authService
                // The six activity fields follow the token in this fixed order, so the service
                // method's parameter order decides how each one is sent.
                val response = service.saveActivity(
                    getNewToken(),
                    activityData.title,
                    activityData.description,
                    activityData.sport,
                    activityData.access,
                    activityData.equipment_id,
                    activityData.activity_id
                )
                if (response.isSuccessful) {
                    response.body()?.let { body ->

                        when (body.error) {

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
                // Unlike in getActivity, these two lines run after every HTTP outcome, a null body
                // included.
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
     * Creates a post from only title, description and access; on success the server's new activity
     * id goes into activityId.
     */
    fun addPost(activityData: ActivityData) {
        //Сохранение поста

        viewModelScope.launch(Dispatchers.IO) {

            try {

                progressBar.value = true

                val service = RetrofitHelper.authService
                val response = service.addPost(
                    getNewToken(),
                    activityData.title,
                    activityData.description,
                    activityData.access
                )
                if (response.isSuccessful) {
                    response.body()?.let { body ->

                        when (body.error) {

                            0 -> {
                                Log.d("svhttp", "Success request for save activity, no error")
                                // Set only for error 0, so on any failure activityId keeps the id
                                // of the previous post.
                                activityId.intValue = body.activity_id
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
     * The token is passed in as an argument here, unlike the other requests, which read the stored one.
     */
    private fun getAthleteInfo(token: String) {
        //Получение информации об атлете
        viewModelScope.launch(Dispatchers.IO) {

            // The token parameter shadows the token state field, so the request below uses the key
            // passed in.
            try {
                progressBar.value = true
                val authService = RetrofitHelper.authService
                val response = authService.getAthleteData(token)
                if (response.isSuccessful) {
                    // Marked true on any HTTP success, even when the body goes on to report an
                    // error.
                    isSuccessLoading.value = true
                    response.body()?.let { body ->
                        if (body.error == 0) {
                            Log.d("Logging", "Response Athlete ID: ${body.athlete_id}")
                            // The launch has no dispatcher, so persistAthleteSettings runs on
                            // viewModelScope's main dispatcher rather than on IO.
                            viewModelScope.launch {
                                // persistAthleteSettings receives this view model, the same token
                                // passed into getAthleteInfo and the parsed athlete body.
                                persistAthleteSettings(
                                    this@MainViewModel, token,
                                    body
                                )
                            }
                        } else {
                            Log.d("my", "Get data failure")
                        }
                    }
                } else {
                    response.errorBody()?.close()
                }
                // A second post to loginRequestLiveData after the one from login or vkLogin; its
                // value again reports HTTP success only.
                loginRequestLiveData.postValue(response.isSuccessful)
                progressBar.value = false
            } catch (e: Exception) {
                Log.d("Logging", "Error getting information", e)
                progressBar.value = false
            }

        }
    }

    /**
     * Fetches the notification count; only error 0 changes totalNotification, and every outcome
     * writes getNotificationState, which the list requests share.
     */
    fun getTotalNotifications(){
        viewModelScope.launch (Dispatchers.IO){
            // Set on the held object in place; each outcome below assigns a copy with isLoading
            // false.
            getNotificationState.value.isLoading = true
            try {
                val response = RetrofitHelper.authService.totalNotifications(getNewToken())
                if (response.isSuccessful) {
                    response.body()?.let { result ->
                        when (result.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for get notifications, no error")
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, error = 0)
                                totalNotification.intValue = result.total
                            }
                            // 403 and 402 have their own messages; any other code, for example 500
                            // inside an HTTP 200 answer, gets error_unknown.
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
            } catch (e: CancellationException) {
                // Cancelled with the view model: its screen is gone, so no error is set.
                throw e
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
     * Unlike getTotalNotifications, this has no IOException handler, so IO failures here show
     * error_connect rather than error_unexpected.
     */
    fun loadNotifications(){
        viewModelScope.launch (Dispatchers.IO){
            getNotificationState.value.isLoading = true
            try {
                val response = RetrofitHelper.authService.getNotifications(getNewToken())
                if (response.isSuccessful) {
                    response.body()?.let { result ->
                        when (result.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for get notifications, no error")
                                // Only success replaces data; failures keep the list already shown
                                // and set error.
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, data = result.notifications, error = 0)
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

    /**
     * On success the local list is emptied without a new request, and totalNotification is left as
     * it was.
     */
    fun deleteNotifications(){
        viewModelScope.launch (Dispatchers.IO){
            getNotificationState.value.isLoading = true
            try {
                val response = RetrofitHelper.authService.deleteNotifications(getNewToken())
                if (response.isSuccessful) {
                    response.body()?.let { result ->
                        when (result.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for delete notifications, no error")
                                getNotificationState.value = getNotificationState.value.copy(isLoading = false, data = listOf(), error = 0)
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
     * Only logs the result: no state, not even totalNotification, changes here.
     */
    fun readNotifications(){
        viewModelScope.launch (Dispatchers.IO){
            try {
                val response = RetrofitHelper.authService.readNotifications(getNewToken())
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

    /*
     * Runs equipment requests on the activities API and publishes each outcome through
     * getEquipmentState and setEquipmentState. Error fields hold 0 on success and otherwise a string
     * resource id, except where noted.
     */
    // Get
    fun getEquipments(sport: Int?) {
        // sport may be null and is handed to the service unchanged.
        viewModelScope.launch(Dispatchers.IO) {
            // This changes the current state object in place rather than assigning a new one. Each
            // outcome below then assigns a copy with isLoading = false.
            getEquipmentState.value.isLoading = true
            try {
                val mainAPI = RetrofitHelper.authService
                val response = mainAPI.getEquipments(getNewToken(), sport)
                if (response.isSuccessful) {
                    response.body()?.let { body ->
                        when (body.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for get notifications, no error")
                                // On success data becomes the server's list, which setEquipment
                                // and deleteEquipment later edit locally without reloading.
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    isLoading = false,
                                    data = body.equipments,
                                    error = 0
                                )
                            }
                            403 -> {
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    isLoading = false,
                                    error = R.string.error_forbidden_activity
                                )
                            }
                            402 -> {
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    isLoading = false,
                                    error = R.string.error_402
                                )
                            }
                            else -> {
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    isLoading = false,
                                    error = R.string.error_unknown
                                )
                            }
                        }
                    }
                } else {
                    getEquipmentState.value = getEquipmentState.value.copy(
                        isLoading = false,
                        error = R.string.error_server
                    )
                }
            } catch (e: IOException) {
                Log.e("Logging", "Error JSON parse", e)
                getEquipmentState.value = getEquipmentState.value.copy(
                    isLoading = false,
                    error = R.string.error_unexpected
                )
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                getEquipmentState.value = getEquipmentState.value.copy(
                    isLoading = false,
                    error = R.string.error_connect
                )
            }
        }
    }

    // Set
    fun setEquipment(equipmentId: Int?, data: EquipmentData) {
        // A null equipmentId creates equipment and a non-null id updates that item; the local list
        // in getEquipmentState is edited only after a 0 answer.
        viewModelScope.launch(Dispatchers.IO) {
            setEquipmentState.value.isLoading = true
            try {
                val mainAPI = RetrofitHelper.authService
                // name, description, sport and weight come from data; data.equipment_id is not
                // sent, only equipmentId.
                val response = mainAPI.setEquipment(getNewToken(), equipmentId, data.name, data.description, data.sport, data.weight)
                if (response.isSuccessful) {
                    response.body()?.let { body ->
                        when (body.error) {
                            0 -> {
                                // endReached is true on every outcome of this request, so it marks
                                // completion only. The error field tells whether the save worked.
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    isLoading = false,
                                    endReached = true,
                                    error = 0
                                )
                                // A fresh list is built and assigned below, so observers of
                                // getEquipmentState receive a new value.
                                val newList = mutableListOf<EquipmentData>()
                                // Update: every item is copied in order and the one whose id
                                // matches is replaced by the submitted fields; for example, ids
                                // [3, 7] with equipmentId 7 give [3, 7 with the new name], and
                                // with no matching id the list comes out unchanged.
                                if (equipmentId != null) { // existing equipment
                                    getEquipmentState.value.data.forEach { item ->
                                        if (equipmentId == null || item.equipment_id != equipmentId) {
                                            // Unmatched items are rebuilt from their five fields
                                            // rather than reused as they are.
                                            newList.add(EquipmentData(
                                                item.equipment_id,
                                                item.name,
                                                item.description,
                                                item.sport,
                                                item.weight
                                            ))
                                        } else {
                                            // Keeps equipmentId as the id and takes every other
                                            // field from data.
                                            newList.add(EquipmentData(
                                                equipmentId,
                                                data.name,
                                                data.description,
                                                data.sport,
                                                data.weight
                                            ))
                                        }
                                    }
                                } else { // new equipment
                                    // Create: the new item is appended after the existing ones,
                                    // carrying the id the server returned.
                                    newList.addAll(getEquipmentState.value.data)
                                    newList.add(
                                        EquipmentData(
                                            body.equipment_id!!,
                                            data.name,
                                            data.description,
                                            data.sport,
                                            data.weight
                                        )
                                    )
                                }
                                // Only data changes here; isLoading and error of getEquipmentState
                                // keep their values.
                                getEquipmentState.value = getEquipmentState.value.copy(
                                    data = newList
                                )
                            }
                            403 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    isLoading = false,
                                    endReached = true,
                                    error = R.string.error_forbidden_activity
                                )
                            }
                            // Unlike the other branches, this stores the raw code 400 rather than
                            // a string resource id, so readers must check for it before resolving
                            // a string. Only this branch passes body.reasons on to the state.
                            400 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    isLoading = false,
                                    endReached = true,
                                    error = 400,
                                    reasons = body.reasons
                                )
                            }
                            402 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    isLoading = false,
                                    endReached = true,
                                    error = R.string.error_402
                                )
                            }
                            else -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    isLoading = false,
                                    endReached = true,
                                    error = R.string.error_unknown
                                )
                            }
                        }
                    }
                } else {
                    setEquipmentState.value = setEquipmentState.value.copy(
                        isLoading = false,
                        endReached = true,
                        error = R.string.error_server
                    )
                }
            } catch (e: IOException) {
                Log.e("Logging", "Error JSON parse", e)
                setEquipmentState.value = setEquipmentState.value.copy(
                    isLoading = false,
                    endReached = true,
                    error = R.string.error_unexpected
                )
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                setEquipmentState.value = setEquipmentState.value.copy(
                    isLoading = false,
                    endReached = true,
                    error = R.string.error_connect
                )
            }
        }
    }

    // Delete
    fun deleteEquipment(equipmentId: Int) {
        // Deletion reports through setEquipmentState, the same state that setEquipment uses, and
        // never sets endReached.
        viewModelScope.launch(Dispatchers.IO) {
            // Set in place, as in setEquipment; each outcome below assigns a copy with isLoading
            // false.
            setEquipmentState.value.isLoading = true
            try {
                val mainAPI = RetrofitHelper.authService
                val response = mainAPI.deleteEquipment(getNewToken(), equipmentId)
                if (response.isSuccessful) {
                    response.body()?.let { body ->
                        when (body.error) {
                            0 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    isLoading = false,
                                    error = 0
                                )
                                // -1 means not found. forEachIndexed visits every item, so if ids
                                // repeat, the last match is the one removed.
                                var index = -1
                                getEquipmentState.value.data.forEachIndexed { idx, values ->
                                    if (values.equipment_id == equipmentId) index = idx
                                }
                                // Removes by position in a copy; for example, ids [3, 7, 9] with
                                // equipmentId 7 give index 1 and leave [3, 9]. An id not in the
                                // list changes nothing.
                                if (index >= 0) {
                                    val newList = getEquipmentState.value.data.toMutableList()
                                    newList.removeAt(index)
                                    getEquipmentState.value = getEquipmentState.value.copy(
                                        data = newList,
                                    )
                                }
                            }
                            403 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    isLoading = false,
                                    error = R.string.error_forbidden_activity
                                )
                            }
                            402 -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    isLoading = false,
                                    error = R.string.error_402
                                )
                            }
                            else -> {
                                setEquipmentState.value = setEquipmentState.value.copy(
                                    isLoading = false,
                                    error = R.string.error_unknown
                                )
                            }
                        }
                    }
                } else {
                    setEquipmentState.value = setEquipmentState.value.copy(
                        isLoading = false,
                        error = R.string.error_server
                    )
                }
            } catch (e: IOException) {
                Log.e("Logging", "Error JSON parse", e)
                setEquipmentState.value = setEquipmentState.value.copy(
                    isLoading = false,
                    error = R.string.error_unexpected
                )
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                setEquipmentState.value = setEquipmentState.value.copy(
                    isLoading = false,
                    error = R.string.error_connect
                )
            }
        }
    }

    /*
    Get challenge view
     */
    fun getChallenge(challengeId: Int) {
        // Loads one challenge into getChallengeState; data is replaced only on error 0, so other
        // codes keep the challenge loaded before.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // isLoading goes true through a copy inside try, so every handler below can reset
                // it.
                getChallengeState.value = getChallengeState.value.copy(
                    isLoading = true
                )
                val response = RetrofitHelper.authService.getChallenge(getNewToken(), challengeId)
                // HTTP failure sets error_server, closes the unread error body and leaves the
                // coroutine early.
                if (!response.isSuccessful) {
                    getChallengeState.value = getChallengeState.value.copy(
                        isLoading = false, error = R.string.error_server
                    )
                    response.errorBody()?.close()
                    return@launch
                }
                // Set as soon as the HTTP call succeeds, before the body's error is known.
                isSuccessLoading.value = true

                val data = response.body()
                // A null body matches no branch, so the state keeps isLoading = true and the
                // earlier error.
                data?.let {
                    when (it.error) {
                        0 -> {
                            Log.d("svhttp", "Success request for challenge, no error")
                            // error = 0 clears any message left from an earlier failed load.
                            getChallengeState.value = getChallengeState.value.copy(
                                isLoading = false, data = it, error = 0
                            )
                        }

                        // 402, 403 and 404 each get their own message, with 404 reusing
                        // error_no_activity.
                        402 -> {
                            getChallengeState.value = getChallengeState.value.copy(
                                isLoading = false, error = R.string.error_402
                            )
                        }

                        403 -> {
                            getChallengeState.value = getChallengeState.value.copy(
                                isLoading = false, error = R.string.error_forbidden_activity
                            )
                        }

                        404 -> {
                            getChallengeState.value = getChallengeState.value.copy(
                                isLoading = false, error = R.string.error_no_activity
                            )
                        }

                        else -> {
                            getChallengeState.value = getChallengeState.value.copy(
                                isLoading = false, error = R.string.error_unknown
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                getChallengeState.value = getChallengeState.value.copy(
                    isLoading = false, error = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                getChallengeState.value = getChallengeState.value.copy(
                    isLoading = false, error = R.string.error_connect
                )
            }
        }
    }

    /*
    Get challenges view
     */
    fun getChallenges(sport : Int?) {
        // Works like getChallenge but for a list filtered by sport, which may be null; only 0 and
        // 402 are told apart, and isSuccessLoading is not touched.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getChallengesState.value = getChallengesState.value.copy(
                    isLoading = true
                )
                val response = RetrofitHelper.authService.getChallenges(getNewToken(), sport)
                if (!response.isSuccessful) {
                    getChallengesState.value = getChallengesState.value.copy(
                        isLoading = false, error = R.string.error_server
                    )
                    response.errorBody()?.close()
                    return@launch
                }

                val data = response.body()
                data?.let {
                    when (it.error) {
                        0 -> {
                            Log.d("svhttp", "Success request for challenges, no error")
                            getChallengesState.value = getChallengesState.value.copy(
                                isLoading = false, data = it, error = 0
                            )
                        }

                        402 -> {
                            getChallengesState.value = getChallengesState.value.copy(
                                isLoading = false, error = R.string.error_402
                            )
                        }

                        else -> {
                            getChallengesState.value = getChallengesState.value.copy(
                                isLoading = false, error = R.string.error_unknown
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                getChallengesState.value = getChallengesState.value.copy(
                    isLoading = false, error = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error connect", e)
                getChallengesState.value = getChallengesState.value.copy(
                    isLoading = false, error = R.string.error_connect
                )
            }
        }
    }

    /*
    Join challenge view
     */
    fun joinChallenge(challengeId: Int) {
        // On success the member flag of the loaded challenge becomes the status the server
        // returns; every other field of that challenge stays as it was.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Join uses its own progress flag and message holder, so the challenge state's
                // isLoading and error are not touched here.
                progressBar.value = true
                val response = RetrofitHelper.authService.joinChallenge(getNewToken(), challengeId)
                if (!response.isSuccessful) {
                    loadingResponse.intValue = R.string.error_server
                    response.errorBody()?.close()
                    // return@launch still runs the finally block below, so progressBar is cleared
                    // on this early exit as well.
                    return@launch
                }
                val data = response.body()
                data?.let {
                    when (it.error) {
                        0 -> {
                            Log.d("svhttp", "Success request for join challenges, no error")
                            loadingResponse.intValue = 0
                            // Only the join status of the loaded challenge changes
                            val newData = getChallengeState.value.data.copy(member = it.status)
                            getChallengeState.value = getChallengeState.value.copy(
                                data = newData
                            )
                        }

                        402 -> {
                            loadingResponse.intValue = R.string.error_402
                        }

                        else -> {
                            loadingResponse.intValue = R.string.error_unknown
                        }
                    }
                }
            } catch (e: IOException) {
                loadingResponse.intValue = R.string.error_unexpected
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error connect", e)
                loadingResponse.intValue = R.string.error_connect
            } finally {
                // The finally block covers success, the early return and both handlers.
                progressBar.value = false
            }
        }
    }

    private var userId = 0

    /**
     * Joins or leaves an event: the answer's status updates both getChallengeState and
     * oneActivityData, and every completion path ends with endReached true and the outcome in
     * loadingResponse and error.
     */
    fun joinEvent(eventId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // endProgress goes false here and true at the end, so each call gives readers a
                // fresh change from false to true.
                endProgress.value = false
                progressBar.value = true
                // endReached is cleared before the request, so the true set later belongs to this
                // call.
                getChallengeState.value = getChallengeState.value.copy(
                    isLoading = true,
                    endReached = false
                )

                val r: Response<ChallengeJoinData> = RetrofitHelper.authService.joinEvent(getNewToken(), eventId)
                if (r.isSuccessful) {
                    val jsonData: ChallengeJoinData? = r.body()
                    jsonData?.let { data ->
                        when (data.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for join activity, no error")
                                loadingResponse.intValue = 0

                                // Обновляем getChallengeState
                                val updatedData = getChallengeState.value.data.copy(
                                    member = data.status  // ✅ Используем JSON status напрямую
                                )
                                getChallengeState.value = getChallengeState.value.copy(
                                    data = updatedData
                                )
                                // Keeps oneActivityData's status the same as the challenge just
                                // updated, and its members with the signed-in athlete added or dropped.
                                val others = oneActivityData.value.members.filter { it.athlete_id != mySettings.athleteId }
                                // Example: member ids [5, 9], own athleteId 9 and status true give
                                // others [5] and then [5, 9] named from mySettings.athleteName;
                                // status false gives [5]. When status is true, the own entry
                                // always ends up last.
                                oneActivityData.value = oneActivityData.value.copy(member = data.status,
                                    members = if (data.status) others + MemberData(mySettings.athleteId, mySettings.athleteName) else others)
                            }
                            402 -> {
                                loadingResponse.intValue = R.string.error_402
                            }
                            else -> {
                                loadingResponse.intValue = R.string.error_unknown
                            }
                        }
                        // Runs after every server code, success included, so error always holds
                        // the message for the server's own error value (0 on success).
                        getChallengeState.value = getChallengeState.value.copy(isLoading = false, endReached = true, error = loadingResponse.intValue)
                    }
                } else {
                    // HTTP failure shows error_server in both loadingResponse and
                    // getChallengeState.error, then closes the unread error body.
                    loadingResponse.intValue = R.string.error_server
                    getChallengeState.value = getChallengeState.value.copy(isLoading = false, endReached = true, error = loadingResponse.intValue)
                    r.errorBody()?.close()
                }
            } catch (e: IOException) {
                loadingResponse.intValue = R.string.error_unexpected
                getChallengeState.value = getChallengeState.value.copy(isLoading = false, endReached = true, error = loadingResponse.intValue)
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error connect", e)
                loadingResponse.intValue = R.string.error_connect
                getChallengeState.value = getChallengeState.value.copy(isLoading = false, endReached = true, error = loadingResponse.intValue)
            }
            // Outside try, so both lines run after any outcome that the handlers cover.
            endProgress.value = true
            progressBar.value = false
        }
    }

    /**
     * sport defaults to 2 and year to null; all three arguments go to getFullStatistic as they
     * are.
     */
    fun getFullStat(athleteId: Int, sport: Int = 2, year: Int? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only fields named in each copy change, so data or error from an earlier call stays
            // in place unless replaced.
            try {
                // Show loading state
                fullStat.value = fullStat.value.copy(isLoading = true)

                val r : Response<FullStat> = RetrofitHelper.authService.getFullStatistic(getNewToken(), athleteId, sport, year)
                if (r.isSuccessful) {
                    val jsonData: FullStat? = r.body()
                    jsonData?.let { data ->
                        when (data.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for activity, no error")
                                fullStat.value = fullStat.value.copy(isLoading = false, data = data)
                            }
                            402 -> {
                                fullStat.value = fullStat.value.copy(isLoading = false, error = R.string.error_402)
                            }
                            403 -> {
                                fullStat.value = fullStat.value.copy(isLoading = false, error = R.string.error_forbidden_activity)
                            }
                            404 -> {
                                fullStat.value = fullStat.value.copy(isLoading = false, error = R.string.error_no_activity)
                            }
                            else -> {
                                fullStat.value = fullStat.value.copy(isLoading = false, error = R.string.error_unknown)
                            }
                        }
                    }
                }
                else {
                    fullStat.value = fullStat.value.copy(isLoading = false, error = R.string.error_server)
                }
            } catch (e: Exception) {
                // One handler takes every exception, so IO failures show error_connect here rather
                // than error_unexpected.
                Log.e("svhttp", "ACT Error Authentication", e)
                fullStat.value = fullStat.value.copy(isLoading = false, error = R.string.error_connect)
            }
        }
    }

    /**
     * Loads an athlete into getAthleteState; endReached becomes true on every completion path, and
     * data changes only on error 0.
     */
    fun getFullAthlete(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getAthleteState.value = getAthleteState.value.copy(isLoading = true)
                val r : Response<AthleteData> = RetrofitHelper.authService.getAthlete(getNewToken(), athleteId)
                if (r.isSuccessful) {
                    val jsonData: AthleteData? = r.body()
                    jsonData?.let { data ->
                        when (data.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for athlete, no error")
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, data = data, endReached = true)
                            }
                            402 -> {
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_402)
                            }
                            403 -> {
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_forbidden_activity)
                            }
                            404 -> {
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_no_activity)
                            }
                            else -> {
                                getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_unknown)
                            }
                        }
                    }
                }
                else {
                    getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_server)
                }
            } catch (e: Exception) {
                // Again a single handler, so IO failures show error_connect here too.
                Log.e("svhttp", "ACT Error Authentication", e)
                getAthleteState.value = getAthleteState.value.copy(isLoading = false, endReached = true, error = R.string.error_connect)
            }
        }
    }

    /**
     * Runs saveAthleteDataInBackground on IO; what it reports, and through which state, is up to
     * that function.
     */
    fun saveAthleteData(athleteData: AthleteData) {
        viewModelScope.launch(Dispatchers.IO) {
            saveAthleteDataInBackground(athleteData)
        }
    }

    /**
     * Runs registerAthlete on IO with the registration data given.
     */
    fun registrationAthlete(athleteData: AthleteRegistrationData) {
        viewModelScope.launch(Dispatchers.IO) {
            registerAthlete(athleteData)
        }
    }

    /**
     * Sends the six privacy fields with the current token. The result goes into getAthleteState
     * through isLoading, endReached and error.
     */
    fun saveAthletePrivacy(privacyData: PrivacyData) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getAthleteState.value = getAthleteState.value.copy(
                    isLoading = true
                )
                // The six privacy values follow the token in this fixed order.
                val httpResponse = RetrofitHelper.authService.setPrivacy(
                    getNewToken(),
                    privacyData.hide_lat,
                    privacyData.hide_lon,
                    privacyData.hide_radius,
                    privacyData.hide_start,
                    privacyData.hide_map,
                    privacyData.allow_subscribe
                )
                if (httpResponse.isSuccessful) {
                    val response = httpResponse.body()
                    if (response != null) {
                        when (response.error) {
                            0 -> {
                                Log.d(SV_HTTP, "Success request for save athlete privacy, no error")
                                // Success leaves getAthleteState.data and getPrivacyState
                                // unchanged, so only getAthletePrivacy reloads the stored privacy
                                // values.
                                getAthleteState.value = getAthleteState.value.copy(
                                    isLoading = false, endReached = true
                                )
                            }

                            402 -> getAthleteState.value = getAthleteState.value.copy(
                                isLoading = false, endReached = true, error = R.string.error_402
                            )

                            else -> getAthleteState.value = getAthleteState.value.copy(
                                isLoading = false, endReached = true, error = R.string.error_unknown
                            )
                        }
                    }
                } else {
                    getAthleteState.value = getAthleteState.value.copy(
                        isLoading = false, endReached = true, error = R.string.error_server
                    )
                }
            } catch (throwable: IOException) {
                getAthleteState.value = getAthleteState.value.copy(
                    isLoading = false, endReached = true, error = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", throwable)
            } catch (throwable: Exception) {
                Log.e(SV_HTTP, "ACT Error Authentication", throwable)
                getAthleteState.value = getAthleteState.value.copy(
                    isLoading = false, endReached = true, error = R.string.error_connect
                )
            }
        }
    }

    /**
     * Loads the privacy settings into getPrivacyState; data changes only on error 0, and
     * endReached is set on every completion path.
     */
    fun getAthletePrivacy() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getPrivacyState.value = getPrivacyState.value.copy(
                    isLoading = true
                )
                val httpResponse = RetrofitHelper.authService.getPrivacy(
                    getNewToken()
                )
                if (httpResponse.isSuccessful) {
                    val response = httpResponse.body()
                    if (response != null) {
                        when (response.error) {
                            0 -> {
                                Log.d(SV_HTTP, "Success request for get athlete privacy, no error")
                                getPrivacyState.value = getPrivacyState.value.copy(
                                    isLoading = false,
                                    data = response,
                                    endReached = true
                                )
                            }

                            402 -> getPrivacyState.value = getPrivacyState.value.copy(
                                isLoading = false, endReached = true, error = R.string.error_402
                            )

                            else -> getPrivacyState.value = getPrivacyState.value.copy(
                                isLoading = false, endReached = true, error = R.string.error_unknown
                            )
                        }
                    }
                } else {
                    getPrivacyState.value = getPrivacyState.value.copy(
                        isLoading = false, endReached = true, error = R.string.error_server
                    )
                }
            } catch (throwable: IOException) {
                getPrivacyState.value = getPrivacyState.value.copy(
                    isLoading = false, endReached = true, error = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", throwable)
            } catch (throwable: Exception) {
                Log.e(SV_HTTP, "ACT Error Authentication", throwable)
                getPrivacyState.value = getPrivacyState.value.copy(
                    isLoading = false, endReached = true, error = R.string.error_connect
                )
            }
        }
    }

    /**
     * Uploads the image file at the Uri's path as image/jpeg. The result goes into
     * updateAvatarState; the returned job ends with the upload.
     */
    fun sendAvatar(avatar: Uri): Job {
        Log.d("my", "Photo $avatar")
        // The launched job is returned, so a caller can wait for the upload or cancel it.
        return viewModelScope.launch(Dispatchers.IO) {
            updateAvatarState.value = updateAvatarState.value.copy(
                isLoading = true
            )
            try {
                val authService = RetrofitHelper.authService
                // The Uri's path is opened as a plain file, and lastPathSegment below becomes the
                // file name in the form part.
                val file = File(avatar.path!!)
                // A one-part form body is built, and its single part at index 0 is what
                // uploadAvatar receives under the name userpic.
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                builder.addFormDataPart(
                    "userpic",
                    avatar.lastPathSegment,
                    file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )

                val requestBody: MultipartBody = builder.build()
                val httpResponse =
                    authService.uploadAvatar(getNewToken(), requestBody.part(0))
                if (httpResponse.isSuccessful) {
                    val response = httpResponse.body()
                    if (response != null) {
                        when (response.error) {
                            0 -> {
                                Log.d(SV_HTTP, "Success request for add avatar, no error")
                                // On success the server's version is stored here and, in the next
                                // assignment, as date_modify of the athlete already loaded.
                                updateAvatarState.value = updateAvatarState.value.copy(
                                    isLoading = false, error = 0, endReached = true, version = response.version!!
                                )
                                getAthleteState.value = getAthleteState.value.copy(
                                    data = getAthleteState.value.data.copy(
                                        date_modify = response.version,
                                    )
                                )
                            }

                            // Codes 1 and 2 both lead to error_402.
                            1 -> updateAvatarState.value = updateAvatarState.value.copy(
                                endReached = true, isLoading = false, error = R.string.error_402
                            )

                            2 -> updateAvatarState.value = updateAvatarState.value.copy(
                                endReached = true, isLoading = false, error = R.string.error_402
                            )

                            400 -> updateAvatarState.value = updateAvatarState.value.copy(
                                endReached = true, isLoading = false, error = R.string.error_400
                            )

                            403 -> updateAvatarState.value = updateAvatarState.value.copy(
                                endReached = true, isLoading = false, error = R.string.error_forbidden
                            )

                            else -> updateAvatarState.value = updateAvatarState.value.copy(
                                endReached = true, isLoading = false, error = R.string.error_unknown
                            )
                        }
                        // The local file is deleted only after a body was parsed; after HTTP
                        // failure or an exception it stays on disk.
                        file.delete()
                    }
                }
            } catch (throwable: Exception) {
                Log.d("Logging", "Unknown error", throwable)
                updateAvatarState.value = updateAvatarState.value.copy(
                    endReached = true, isLoading = false, error = R.string.error_connect
                )
            }
        }
    }

    /**
     * Loads awards into awardList; data changes only on error 0, and one handler turns every
     * exception into error_connect.
     */
    fun getAwards(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                awardList.value = awardList.value.copy(isLoading = true)
                val response = RetrofitHelper.authService.getAwards(
                    getNewToken(),
                    athleteId
                )
                if (response.isSuccessful) {
                    response.body()?.let {
                        when (it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for activity, no error")
                                awardList.value =
                                    awardList.value.copy(isLoading = false, data = it)
                            }

                            404 -> awardList.value =
                                awardList.value.copy(
                                    isLoading = false,
                                    error = R.string.error_no_activity
                                )

                            402 -> awardList.value =
                                awardList.value.copy(isLoading = false, error = R.string.error_402)

                            403 -> awardList.value =
                                awardList.value.copy(
                                    isLoading = false,
                                    error = R.string.error_forbidden_activity
                                )

                            else -> awardList.value =
                                awardList.value.copy(
                                    isLoading = false,
                                    error = R.string.error_unknown
                                )
                        }
                    }
                } else {
                    awardList.value =
                        awardList.value.copy(isLoading = false, error = R.string.error_server)
                }
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                awardList.value =
                    awardList.value.copy(isLoading = false, error = R.string.error_connect)
            }
        }
    }

    /**
     * Holds only the most recent search job; getLocations overwrites it without cancelling the job
     * it held before.
     */
    private var locationSearch: Job? = null

    /** Cancels a running location search, so its result cannot replace a newer one. */
    fun cancelLocationSearch() {
        locationSearch?.cancel()
    }

    fun getLocations(name: String?, lat: Double = 0.0, lon: Double = 0.0) {
        // The job is stored as it is launched, so cancelLocationSearch acts on this search.
        locationSearch = viewModelScope.launch(Dispatchers.IO) {
            try {
                // endReached is cleared when a search starts. Every completion path below, errors
                // included, sets it back to true.
                locationSearchState.value =
                    locationSearchState.value.copy(isLoading = true, endReached = false)

                // A non-null name searches by name and ignores lat and lon; a null name searches
                // by coordinates, which default to 0.0 and 0.0.
                val response = if (name != null) {
                    RetrofitHelper.authService.searchLocationsByName(getNewToken(), name)
                } else {
                    RetrofitHelper.authService.searchLocationsByCoordinates(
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
                                // locations is replaced only on error 0, so failures keep the
                                // earlier results in place.
                                locationSearchState.value =
                                    locationSearchState.value.copy(
                                        isLoading = false,
                                        locations = it.locations,
                                        endReached = true
                                    )
                            }

                            402 -> {
                                locationSearchState.value =
                                    locationSearchState.value.copy(
                                        isLoading = false,
                                        endReached = true,
                                        error = R.string.error_402
                                    )
                            }

                            else -> {
                                locationSearchState.value =
                                    locationSearchState.value.copy(
                                        isLoading = false,
                                        endReached = true,
                                        error = R.string.error_unknown
                                    )

                            }
                        }
                    }
                } else {
                    locationSearchState.value =
                        locationSearchState.value.copy(
                            isLoading = false,
                            endReached = true,
                            error = R.string.error_server
                        )
                }
            } catch (e: IOException) {
                locationSearchState.value =
                    locationSearchState.value.copy(
                        isLoading = false,
                        endReached = true,
                        error = R.string.error_unexpected
                    )
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                locationSearchState.value =
                    locationSearchState.value.copy(
                        isLoading = false,
                        endReached = true,
                        error = R.string.error_connect
                    )
            }
        }
    }

    /**
     * Loads one segment into segmentStat and sets progressBar to true at the start.
     */
    fun getSegmentInfo(segmentId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                progressBar.value = true
                segmentStat.value = segmentStat.value.copy(isLoading = true)
                val response = RetrofitHelper.authService.getSegment(
                    getNewToken(),
                    segmentId
                )
                if (response.isSuccessful) {
                    response.body()?.let {
                        when (it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for segment, no error")
                                // error is reset to 0 here, so an error left from an earlier
                                // segment request does not stay next to fresh data. The other
                                // methods do not reset it on success.
                                segmentStat.value =
                                    segmentStat.value.copy(
                                        isLoading = false,
                                        data = it,
                                        error = 0
                                    )
                            }

                            // 404 gets error_no_activity, 402 gets error_402, and any other code
                            // gets error_unknown.
                            404 -> segmentStat.value =
                                segmentStat.value.copy(
                                    isLoading = false,
                                    error = R.string.error_no_activity
                                )

                            402 -> segmentStat.value =
                                segmentStat.value.copy(
                                    isLoading = false,
                                    error = R.string.error_402
                                )

                            else -> segmentStat.value =
                                segmentStat.value.copy(
                                    isLoading = false,
                                    error = R.string.error_unknown
                                )
                        }
                    }
                } else {
                    segmentStat.value =
                        segmentStat.value.copy(isLoading = false, error = R.string.error_server)
                }
            } catch (e: IOException) {
                segmentStat.value =
                    segmentStat.value.copy(isLoading = false, error = R.string.error_unexpected)
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                segmentStat.value =
                    segmentStat.value.copy(isLoading = false, error = R.string.error_connect)
            }
        }
    }

    /**
     * Loads achievements into achievementList; only 0 and 402 are told apart, and every exception
     * becomes error_connect.
     */
    fun getAchievements(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                achievementList.value = achievementList.value.copy(isLoading = true)
                val achievementsAthlete =
                    RetrofitHelper.authService.getAchievementsAthlete(getNewToken(), athleteId)
                if (achievementsAthlete.isSuccessful) {
                    achievementsAthlete.body()?.let {
                        when (it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for Achievements, no error")

                                // data takes it.achievements, the list inside the answer, rather
                                // than the whole answer as in getAwards.
                                achievementList.value =
                                    achievementList.value.copy(
                                        isLoading = false,
                                        data = it.achievements
                                    )
                            }

                            402 -> achievementList.value =
                                achievementList.value.copy(
                                    isLoading = false,
                                    error = R.string.error_402
                                )

                            else -> achievementList.value =
                                achievementList.value.copy(
                                    isLoading = false,
                                    error = R.string.error_unknown
                                )
                        }
                    }
                } else {
                    achievementList.value =
                        achievementList.value.copy(isLoading = false, error = R.string.error_server)
                }
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                achievementList.value =
                    achievementList.value.copy(isLoading = false, error = R.string.error_connect)
            }
        }
    }

    /*
     * Holds the screen state for activity lists, one activity, athlete search, subscribing and
     * deletions. Every request runs in viewModelScope on Dispatchers.IO and writes its result into the
     * Compose state fields from that thread.
     */
    var isDataLoadedList = mutableStateOf(false)
        private set

    var sharedPreferences: SharedPreferences? = null

    /** Search athletes by name */
    fun getAthleteSearch(searchName: String) {
        // Success replaces data with the athletes found and sets error to null, while every
        // failure keeps the earlier data and stores an R.string id.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The positional copy(true) changes only the first constructor parameter. Earlier
                // data and error stay until the response replaces them. Reordering the state
                // class would change what this line sets.
                athleteSearchList.value = athleteSearchList.value.copy(true)

                val responseSearch = RetrofitHelper.authService.athleteSearch(getNewToken(), searchName)
                if (responseSearch.isSuccessful) {
                    responseSearch.body()?.also {
                        when(it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for search athlete list, no error")
                                athleteSearchList.value = athleteSearchList.value.copy(
                                    isLoading = false, data = it.athletes, endReached = true, error = null)
                            }

                            402 -> athleteSearchList.value =
                                athleteSearchList.value.copy(isLoading = false, endReached = true, error = R.string.error_402)

                            else -> athleteSearchList.value =
                                athleteSearchList.value.copy(isLoading = false, endReached = true, error = R.string.error_unknown)
                        }
                    }
                } else {
                    athleteSearchList.value =
                        athleteSearchList.value.copy(isLoading = false, endReached = true, error = R.string.error_server)
                }
            } catch (e: IOException) {
                athleteSearchList.value =
                    athleteSearchList.value.copy(isLoading = false, endReached = true, error = R.string.error_unexpected)
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                athleteSearchList.value = athleteSearchList.value.copy(isLoading = false, endReached = true, error = R.string.error_connect)
            }
        }
    }

    /** Subscribe new athlete
     * @param athleteId athlete id to subscribe
     */
    fun subscribe(athleteId: Int) {
        // Success stores the role from the answer; every completion path sets endReached to true.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // As in the search, copy(true) sets only the first parameter. The previous error
                // survives a later success because the 0 branch does not clear it.
                subscribeState.value = subscribeState.value.copy(true)

                val responseSubscribe = RetrofitHelper.authService.subscribe(getNewToken(), athleteId)
                if (responseSubscribe.isSuccessful) {
                    responseSubscribe.body()?.also {
                        when(it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for search athlete list, no error")
                                subscribeState.value = subscribeState.value.copy(
                                    isLoading = false, role = it.role, endReached = true)
                            }

                            402 -> {
                                subscribeState.value = subscribeState.value.copy(isLoading = false,
                                    endReached = true, error = R.string.error_402)
                            }

                            // 405 has its own message; every other non-zero code apart from 402
                            // falls to error_unknown.
                            405 -> {
                                subscribeState.value = subscribeState.value.copy(isLoading = false,
                                    endReached = true, error = R.string.error_405)
                            }
                            else -> {
                                subscribeState.value = subscribeState.value.copy(isLoading = false,
                                    endReached = true, error = R.string.error_unknown)
                            }
                        }
                    }
                } else {
                    subscribeState.value = subscribeState.value.copy(isLoading = false,
                        endReached = true, error = R.string.error_server)
                }
            } catch (e: IOException) {
                subscribeState.value = subscribeState.value.copy(isLoading = false,
                    endReached = true, error = R.string.error_unexpected)
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                subscribeState.value = subscribeState.value.copy(isLoading = false,
                    endReached = true, error = R.string.error_connect)
            }
        }
    }

    /**
     * Reports through deletedResult: 2 while running, 0 on success and otherwise an R.string id;
     * for example, a body error of 400 gives R.string.error_400.
     */
    fun deleteActivity(activityId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // Set before the try, so 2 marks the call as started before anything inside can fail.
            deletedResult.intValue = 2
            try {
                progressBar.value = true
                val respondDeleteActivity = RetrofitHelper.authService.deleteActivity(getNewToken(), activityId)
                if (respondDeleteActivity.isSuccessful) {
                    respondDeleteActivity.body()?.also {
                        when(it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for delete activity, no error")
                                deletedResult.intValue = 0
                            }

                            // HTTP_BAD_REQUEST is the constant 400, written by name here where
                            // other methods write the number.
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

    /** Delete photo in the current activity
     * @param photoId photo id to delete
     */
    fun deletePhoto(photoId: Int, photoIndex: Int) {
        // Positional copies here follow PhotoProgress's order isLoading, error, endReached, as the
        // named arguments in sendPhoto show; copy(true) therefore sets only isLoading.
        viewModelScope.launch(Dispatchers.IO) {
            deletePhotoState.value = deletePhotoState.value.copy(true)
            try {
                val responsePhotoDelete = RetrofitHelper.authService.deletePhoto(getNewToken(), photoId)
                if (responsePhotoDelete.isSuccessful) {
                    responsePhotoDelete.body()?.also {
                        when(it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for delete photo, no error")
                                // Success means not loading, error 0 and finished.
                                deletePhotoState.value = deletePhotoState.value.copy(false, 0, true)

                                val photos = oneActivityData.value.photos.toMutableList()
                                // Removes by position, not by photo id, so photoIndex has to match
                                // the current photos list; an index out of range throws, and the
                                // handler below reports it as error_connect.
                                photos.removeAt(photoIndex)
                                // A copy is assigned so observers of oneActivityData receive the
                                // shorter list.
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

    /**
     * The positional copies here set isLoading first, then a second flag to true, then the error
     * id, following CaptionState's parameter order.
     */
    fun setCaption(photoId: Int, caption: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                captionState.value = captionState.value.copy(isLoading = true)
                // caption is passed before photoId in this call.
                val response = RetrofitHelper.authService.setCaption(getNewToken(), caption, photoId)
                if (response.isSuccessful)
                {
                    val jsonResult = response.body()
                    if (jsonResult != null) {
                        when(jsonResult.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for new photo caption, no error")
                                // Success leaves the third field as it was, so an error from an
                                // earlier caption attempt is still there.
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
            // handles a parsed body or an exception sets endReached = true.
            deletePhotoState.value = deletePhotoState.value.copy(isLoading = true)
            try {
                // As in sendAvatar, the Uri's path is read as a plain file.
                val file = File(addPhoto.path!!)
                // Builds a one-part form under the name images and passes only that part to
                // addPhoto.
                val multibody = MultipartBody.Builder().run {
                    setType(MultipartBody.FORM)
                    addFormDataPart("images", addPhoto.lastPathSegment, file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
                    build()
                }.part(0)
                val response = RetrofitHelper.authService.addPhoto(getNewToken(), activityId, multibody)
                if (response.isSuccessful) {
                    val jsonResult = response.body()
                    jsonResult?.let {
                        when(jsonResult.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for add photo, no error")
                                deletePhotoState.value = deletePhotoState.value.copy(isLoading = false, error = 0, endReached = true)
                                // The server's new photos are added after the existing ones, and a
                                // fresh copy is assigned so that observers of the activity see the
                                // change.
                                // Uploads run side by side: each reads and writes the list on the
                                // main thread, one after the other, so none overwrites another's
                                // photo (a lock between the IO threads still lost one now and then).
                                withContext(Dispatchers.Main) {
                                    val photoL = oneActivityData.value.photos.toMutableList()
                                    // Each returned photo becomes PhotoData made from its id and
                                    // name.
                                    for (photo in jsonResult.photos) {
                                        photoL.add(PhotoData(photo.id, photo.name))
                                    }
                                    oneActivityData.value = oneActivityData.value.copy(photos = photoL)
                                }
                            }
                            400 -> {
                                deletePhotoState.value = deletePhotoState.value.copy(isLoading = false, error = R.string.error_400, endReached = true)
                            }
                            402 -> {
                                deletePhotoState.value = deletePhotoState.value.copy(isLoading = false, error = R.string.error_402, endReached = true)
                            }
                            403 -> {
                                deletePhotoState.value = deletePhotoState.value.copy(isLoading = false, error = R.string.error_forbidden, endReached = true)
                            }
                            else -> {
                                deletePhotoState.value = deletePhotoState.value.copy(isLoading = false, error = R.string.error_unknown, endReached = true)
                            }
                        }
                        // The file is deleted only once a body was parsed, whatever code it
                        // carried.
                        file.delete()
                    }
                }
            } catch (e: java.lang.Exception) {
                Log.d("Logging", "Unknown error", e)
                deletePhotoState.value = deletePhotoState.value.copy(isLoading = false, error = R.string.error_connect, endReached = true)
            }
        }
    }

    /**
     * Turns one page request into a Result: a success carries the page's activities, and a failure
     * carries a Throwable whose message is the decimal form of an R.string id. pageSize is only
     * logged and never sent.
     */
    private suspend fun getItems(page: Int, pageSize: Int, token: String, athleteId: Int?): Result<List<ActivityData>> {
        Log.d("svhttp", "Athlete: " + athleteId)
        try {
            // A null athleteId asks for the general pages and any other id for that athlete's
            // pages; page is sent as given.
            val response: Response<ActivitiesData> = when (athleteId) {
                null -> { RetrofitHelper.authService.getActivitiesPage(token, page) }
                else -> { RetrofitHelper.authService.getActivitiesAthlete(token, page, athleteId) }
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
                        // Example: a body error of 402 yields a failure whose message is
                        // R.string.error_402 written as a number, and the paginator's onError
                        // stores that text in state.error.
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
            // IOException is caught first, so it gives error_unexpected rather than error_connect.
            return Result.failure(Throwable(R.string.error_unexpected.toString()))
        } catch (e: java.lang.Exception) {
            Log.e("svhttp", "ACT Error Authentication", e)
            return Result.failure(Throwable(R.string.error_connect.toString()))
        }
        return Result.success(emptyList())
    }

    /**
     * Builds a MainViewModel from the given store and database and throws IllegalArgumentException
     * when asked for any class that MainViewModel cannot be assigned to.
     */
    class ViewModelFactory(private val dataS: DataStoreManager, private val database: MainDB) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                return MainViewModel(dataS, database) as T
            } else {
                throw IllegalArgumentException("Unknown view class")
            }
        }
    }

    companion object {
        /**
         * Reads the App from the creation extras; checkNotNull throws IllegalStateException when
         * no application is present, and modelClass is not checked, so any requested type gets a
         * MainViewModel.
         */
        val factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // The application is looked up twice, once for the database and once for the data
                // store.
                val dataBase = (checkNotNull(extras[APPLICATION_KEY]) as App).dataBase
                val mDataStore = (checkNotNull(extras[APPLICATION_KEY]) as App).mDataStore
                return MainViewModel(mDataStore, dataBase) as T
            }
        }

        /**
         * Same text as the literal svhttp tag that other log calls use, so all of them appear
         * under one tag.
         */
        const val SV_HTTP = "svhttp"
    }
}
