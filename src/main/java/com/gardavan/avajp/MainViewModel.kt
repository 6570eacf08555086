package com.gardavan.avajp

import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.db.MainDB
import com.gardavan.avajp.repository.DataStoreManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class MainViewModel(
    private val datastore: DataStoreManager,
    private val db: MainDB
) : ViewModel() {

    // Subscribe on database
    // All tracks from room
    val tracks:Flow<List<TrackItem>> = db.dao.getAllTracks()
    val title = mutableStateOf("")
    var newToken = ""

    /**
     * Holds a default SettingsData until the first settings emission arrives.
     */
    var mySettings = SettingsData()
    var allSettings: Flow<SettingsData> = datastore.settings

    // Check loading from server
    private val isSuccessLoading = mutableStateOf(false)

    // Resources, events, errors
    private var state = mutableStateOf(ScreenState())
    private var fullStat = mutableStateOf(StatState())
    private var segmentStat = mutableStateOf(SegmentState())
    private var commentDeleteStat = mutableStateOf(CommentDeleteState())
    private var awardList = mutableStateOf(AwardsState())
    private var achievementList = mutableStateOf(AchievementsState())
    private var athleteSearchList = mutableStateOf(AthleteSearchState())
    private var subscribeState = mutableStateOf(SubscribeState())
    private var getAthleteState = mutableStateOf(GetAthleteState())
    private var getPrivacyState = mutableStateOf(GetPrivacyState())
    private var locationSearchState = mutableStateOf(LocationSearchState())
    private var deletePhotoState = mutableStateOf(PhotoProgress())
    private var updateAvatarState = mutableStateOf(AvatarProgress())
    private var getNotificationState = mutableStateOf(GetNotificationsState())
    private var getEquipmentState = mutableStateOf(GetEquipmentState())
    private var setEquipmentState = mutableStateOf(SetEquipmentState())
    private var captionState = mutableStateOf(CaptionState())
    private var getChallengeState = mutableStateOf(GetChallengeState())
    private val getChallengesState = mutableStateOf(GetChallengesState())
    private var likeState = mutableStateOf(LikeProgress())
    private val loginRequestLiveData = MutableLiveData<Boolean>()
    private val progressBar = mutableStateOf(false)
    private val endProgress = mutableStateOf(false)
    private val deletedResult = mutableIntStateOf(1)
    private val loadingResponse = mutableIntStateOf(0)
    private var commentId = mutableIntStateOf(0)
    private var activityId = mutableIntStateOf(0)
    private var followersList = mutableStateOf(listOf<FollowersData>())
    private var followsList = mutableStateOf(listOf<FollowersData>())
    private val progressLike = mutableStateOf(false)
    private var totalNotification = mutableIntStateOf(0)
    private val oneActivityData = mutableStateOf(ActivityData())

    // Check loading in followers/follows lists
    private val followersLoading = mutableStateOf(false)
    private val followsLoading = mutableStateOf(true)

    // Progress on unsubscription
    private val unsubscribeLoading = mutableStateOf(false)

    // Observe settings changes and update fields
    init {
        // Runs on IO for the view model's lifetime and is cancelled with viewModelScope; every
        // settings emission replaces both the token and mySettings.
        viewModelScope.launch (Dispatchers.IO) {
            datastore.settings.collect { setting ->
                // Save token
                with(newToken) {
                    this@MainViewModel.newToken = setting.token
                }

                with (mySettings) {
                    this@MainViewModel.mySettings = setting
                }
            }
        }
    }

    /**
     * Takes newToken's value at construction only; the settings collector later reassigns newToken
     * but never updates this state.
     */
    val token = mutableStateOf(newToken)

    /**
     * onRequest reads newToken on every call, so each page request uses the latest token from
     * settings. Each request asks for 10 items, results are appended, and an empty page sets
     * endReached.
     */
    private val paginator = DefaultPaginator(
        initialKey = state.value.page,
        onLoadUpdated = {
            state.value = state.value.copy(isLoading = it)
        },
        onRequest = { nextPage, _id ->
            getItems(page = nextPage, pageSize = 10, token = newToken, athleteId = _id)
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
        }
    )

    // Returns the track by id
    fun getTrack(trackId:Int):Flow<TrackItem> {
        // The returned Flow emits again whenever the stored track changes, not just once.
        return db.dao
            .getTrack(trackId)
    }

    // Insert in DB
    suspend fun insertTrack(trackItem: TrackItem):Long {
        // Returns the id of the newly inserted row
        val id = db.dao.insertTrack(trackItem)
        // Logging and clearing title happen only once the insert has returned; if it throws, title
        // keeps its text.
        Log.d("my", "Last in VM: $id")
        // Clear input
        title.value = ""
        return id
    }

    companion object {
        /**
         * modelClass is never checked: this factory always builds MainViewModel, so request only
         * that class with it.
         */
        val factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Throws IllegalStateException when the extras lack the application, and
                // ClassCastException if the application is not App.
                val dataBase = (checkNotNull(extras[APPLICATION_KEY]) as App).dataBase
                val mDataStore = (checkNotNull(extras[APPLICATION_KEY]) as App).mDataStore
                return MainViewModel(mDataStore, dataBase) as T
            }
        }
    }
}
