package com.gardavan.avajp

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardavan.avajp.data.CommentAnswer
import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.FollowersDataAnswer
import com.gardavan.avajp.data.FollowsDataAnswer
import com.gardavan.avajp.data.LogoutData
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each request runs in viewModelScope on Dispatchers.IO, so it is cancelled when the ViewModel is
 * cleared and writes its state from a background thread.
 */
class MainViewModel : ViewModel() {
    /**
     * Sent as the auth token on every request below; only this class can assign it.
     */
    var newToken: String = ""
        private set

    val isSuccessLoading: MutableState<Boolean> = mutableStateOf(false)

    fun followers(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Logs only whether the tokens are present, so their values never reach the log.
                Log.d("svhttp", "Token present: ${!token_2.value.isNullOrEmpty()}, newToken present: ${newToken.isNotEmpty()}")
                followersLoading.value = true
                val apiService = RetrofitHelper.getAuthService()
                // An athleteId of 0 selects the own-followers endpoint; any other value takes the
                // per-athlete endpoint.
                val response = if (athleteId == 0) apiService.getMyFollowers(newToken) else
                    apiService.getFollowers(newToken, mySettings.athleteId)
                if (response.isSuccessful) {
                    val dataFollowers: FollowersDataAnswer? = response.body()
                    dataFollowers?.let {
                        if (it.error == 0) {
                            followersList.value = it.followers
                            Log.d("svhttp", "Size: ${it.followers}")
                        } else {
                            // An API error replaces the list with one default FollowersData entry
                            // instead of emptying it.
                            followersList.value = listOf(FollowersData())
                            Log.e("svhttp", "Error getting followers ${it.error}")
                        }
                        followersLoading.value = false
                    }
                } else {
                    // Closing the error body releases the underlying connection.
                    response.errorBody()?.close()
                }
                // Also reached for a null body or a failed HTTP status, so loading is cleared on
                // every path without an exception.
                followersLoading.value = false
            } catch (e: Exception) {
                Log.e("svhttp", "Error getting information", e)
                followersLoading.value = false
            }
        }
    }

    fun follows(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("svhttp", "Token present: ${!token_2.value.isNullOrEmpty()}, newToken present: ${newToken.isNotEmpty()}")
                val apiService = RetrofitHelper.getAuthService()
                val response = if (athleteId == 0) apiService.getMyFollows(newToken) else
                    apiService.getFollows(newToken, mySettings.athleteId)
                if (response.isSuccessful) {
                    val dataFollows: FollowsDataAnswer? = response.body()
                    dataFollows?.let {
                        if (it.error == 0) {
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
            // Placed after try/catch so it runs on success, API error and exception alike.
            followsLoading.value = false
        }
    }

    fun unsubscribe(athleteId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("Logging", "Token present: ${!token_2.value.isNullOrEmpty()}, newToken present: ${newToken.isNotEmpty()}")
                unsubscribeLoading.value = true
                val apiService = RetrofitHelper.getAuthService()
                val response = apiService.unsubscribe(newToken, athleteId)
                if (response.isSuccessful) {
                    val unFollow: LogoutData? = response.body()
                    unFollow?.let {
                        // The unsubscribe result is only logged; the UI receives nothing but the
                        // loading flag.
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

    fun comment(activityId: Int, text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("svhttp", "Token present: ${!token_2.value.isNullOrEmpty()}, newToken present: ${newToken.isNotEmpty()}")
                progressLike.value = true
                val apiService = RetrofitHelper.getAuthService()
                val response = apiService.addComment(newToken, activityId, text)
                if (response.isSuccessful) {
                    // Set on any HTTP success, even if the body later reports a nonzero error; it
                    // is never reset here.
                    isSuccessLoading.value = true
                    val counts: CommentAnswer? = response.body()
                    counts?.let {
                        if (it.error == 0) {
                            Log.d("svhttp", "Likes: ${it.comment_id}")
                            // Only updated when the API reports error 0, so a failed comment keeps
                            // the previous id.
                            commentId.intValue = it.comment_id
                        } else {
                            Log.d("svhttp", "Get data failure")
                        }
                    }
                } else {
                    response.errorBody()?.close()
                }
                progressBar.value = false
            } catch (e: Exception) {
                Log.d("svhttp", "Error getting information", e)
                progressBar.value = false
            }
        }
    }

    fun deleteComment(commentId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                commentDeleteStat.value.loading = true
                val apiService = RetrofitHelper.getActivitiesList()
                val response =
                    apiService.deleteComment(newToken, commentId)
                if (response.isSuccessful) {
                    val dataResponse = response.body()
                    dataResponse?.let {
                        // API error codes map to string resources; errorRes 0 means no error, and
                        // only success records the deleted commentId.
                        when (it.error) {
                            0 -> {
                                Log.d("svhttp", "Success request for delete comment, no error")
                                commentDeleteStat.value = commentDeleteStat.value.copy(
                                    loading = false,
                                    commentId = commentId,
                                    errorRes = 0
                                )
                            }

                            400 -> commentDeleteStat.value = commentDeleteStat.value.copy(
                                loading = false,
                                errorRes = R.string.error_400
                            )

                            402 -> commentDeleteStat.value = commentDeleteStat.value.copy(
                                loading = false,
                                errorRes = R.string.error_402
                            )

                            else -> commentDeleteStat.value = commentDeleteStat.value.copy(
                                loading = false,
                                errorRes = R.string.error_unknown
                            )
                        }
                    }
                } else commentDeleteStat.value = commentDeleteStat.value.copy(
                    loading = false,
                    errorRes = R.string.error_server
                )
            } catch (e: IOException) {
                // This handler must precede the Exception one, because IOException is a subtype
                // and would otherwise be caught there with error_connect.
                commentDeleteStat.value = commentDeleteStat.value.copy(
                    loading = false,
                    errorRes = R.string.error_unexpected
                )
                Log.e("Logging", "Error JSON parse", e)
            } catch (e: Exception) {
                Log.e("svhttp", "ACT Error Authentication", e)
                commentDeleteStat.value =
                    commentDeleteStat.value.copy(loading = false, errorRes = R.string.error_connect)
            }
        }
    }

}
