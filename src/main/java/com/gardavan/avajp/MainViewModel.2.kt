package com.gardavan.avajp

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.db.MainDB
import com.gardavan.avajp.repository.DataStoreManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(private val apiService: ApiService, private val db: MainDB, datastore: DataStoreManager) : ViewModel() {
    private val datastore = datastore

    var state = mutableStateOf(ScreenState())
    var fullStat = mutableStateOf(StatState())
    var segmentStat = mutableStateOf(SegmentState())
    var commentDeleteStat = mutableStateOf(CommentDeleteState())
    var awardList = mutableStateOf(AwardsState())
    var achievementList = mutableStateOf(AchievementsState())
    var athleteSearchList = mutableStateOf(AthleteSearchState())
    var subscribeState = mutableStateOf(SubscribeState())
    var getAthleteState = mutableStateOf(GetAthleteState())
    var getPrivacyState = mutableStateOf(GetPrivacyState())
    var locationSearchState = mutableStateOf(LocationSearchState())
    var deletePhotoState = mutableStateOf(PhotoProgress())
    var updateAvatarState = mutableStateOf(AvatarProgress())
    var getNotificationState = mutableStateOf(GetNotificationsState())

    var getEquipmentState = mutableStateOf(GetEquipmentState())
    var setEquipmentState = mutableStateOf(SetEquipmentState())

    var captionState = mutableStateOf(CaptionState())

    var getChallengeState = mutableStateOf(GetChallengeState())
    val getChallengesState = mutableStateOf(GetChallengesState())
    var likeState = mutableStateOf(LikeProgress())

    val progressBar = mutableStateOf(false)
    val endProgress = mutableStateOf(false)

    val deletedResult = mutableIntStateOf(0)
    val loadingResponse = mutableIntStateOf(0)
    var commentId = mutableIntStateOf(0)

    var activityId = mutableIntStateOf(0)
    var followersList = mutableStateOf<List<FollowersData>>(listOf())
    var followsList = mutableStateOf<List<FollowersData>>(listOf())

    val progressLike = mutableStateOf(false)

    var totalNotification = mutableIntStateOf(0)

    val oneActivityData = mutableStateOf(ActivityData())

    val followersLoading = mutableStateOf(false)
    val followsLoading = mutableStateOf(false)
    val unsubscribeLoading = mutableStateOf(false)

    val token = mutableStateOf("")

    fun updateTrack(trackItem: TrackItem) = viewModelScope.launch {
        db.dao.updateTrack(trackItem)
        title.value = ""
        progressBar.value = true
    }

    fun deleteTrack(trackItem: TrackItem) = viewModelScope.launch {
        db.dao.deleteTrack(trackItem)
    }

    /**
     * Runs on the IO dispatcher because it reads from the data store.
     */
    fun getToken() = viewModelScope.launch(Dispatchers.IO) { datastore.getToken() }

    /**
     * Stores the server activityId against the local track with this id.
     */
    fun setActivityId(id: Int, activityId: Int) = viewModelScope.launch { db.dao.syncTrack(id, activityId) }

    /**
     * Becomes true only after a page with at least one item. Nothing here sets it back to false,
     * and refreshAllItems leaves it as is.
     */
    private val isSuccessLoading = mutableStateOf(false)
    fun isSuccessLoading() = isSuccessLoading

    /**
     * Page number, accumulated activities and endReached live in state, not in the paginator. Each
     * success appends items and stores newKey as the page, so getNextKey reads it back as page +
     * 1. An empty page marks the end.
     */
    private val paginator = DefaultPaginator(
        initialKey = state.value.page,
        onLoadUpdated = {
            state.value = state.value.copy(isLoading = it)
        },
        onRequest = { nextPage ->
            if (state.value.clubActivities) apiService.getFollowingActivities(nextPage) else apiService.getActivities(nextPage)
        },
        getNextKey = {
            state.value.page + 1
        },
        onError = {
            state.value = state.value.copy(error = it?.localizedMessage)
        },
        onSuccess = { items, newKey ->
            state.value = state.value.copy(
                activities = state.value.activities + items,
                page = newKey,
                endReached = items.isEmpty()
            )
            if (items.isNotEmpty()) isSuccessLoading.value = true
        }
    )

    /**
     * athleteId is passed straight to the paginator. A refresh loads without one.
     */
    fun loadNextItems(athleteId: Int? = null) {
        viewModelScope.launch {
            paginator.loadNextItems(athleteId)
        }
    }

    fun refreshAllItems() {
        viewModelScope.launch {
            // State is replaced before reset and reload, so old activities and the old page are
            // dropped rather than appended to.
            state.value = ScreenState()
            paginator.reset()
            paginator.loadNextItems()
        }
    }

}
