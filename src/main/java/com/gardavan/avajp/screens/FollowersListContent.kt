/*
 * Renders one row per follower into a LazyColumn: the avatar and name open that athlete, and
 * confirm and remove buttons appear when the viewed profile is the signed-in athlete's own. An
 * instance is a function over LazyListScope, so a caller passes it as the LazyColumn content, and
 * each invoke reads followers.value once and emits that many items. Each button starts a request
 * on Dispatchers.IO and shows a spinner through a per-row flag while it runs. On a success answer
 * with error 0, the button writes a rebuilt list back into the shared followers state, which
 * recomposes the rows.
 */
package com.gardavan.avajp.screens

import android.util.Log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * followers is both the source of the rows and the target the buttons write to. athleteId is the
 * profile being viewed; when it is null, no buttons are shown. settingsDelegate supplies the
 * signed-in athleteId and the API token.
 */
internal class FollowersListContent(
    private val followers: MutableState<List<FollowersData>>,
    private val athleteId: Int?,
    private val showAthlete: (Int) -> Unit,
    private val settingsDelegate: State<SettingsData>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Items below index into this one snapshot, so count and list[index] agree within a pass.
        val list = followers.value
        lazyColumn.items(
            count = list.size,
            itemContent = { index ->
                val followerData = list[index]
                val unfollowLoading = remember { mutableStateOf(false) }
                val followLoading = remember {mutableStateOf(false)}
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Row(
                        modifier = Modifier
                            .clickable {
                                // Only this inner Row is clickable, so taps on the action buttons
                                // do not open the athlete.
                                showAthlete(followerData.athlete_id)
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With athlete id 42 and version 3, the URL is BASE_URL +
                        // img/userpic/42/64.webp?v=3, so a new version gives a different URL for
                        // the same athlete.
                        AsyncImage(
                            model = "${RetrofitHelper.BASE_URL}img/userpic/" + followerData.athlete_id + "/64.webp?v=${followerData.version}",
                            contentDescription = followerData.firstname,
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                        Text(
                            text = followerData.firstname + " " + followerData.lastname,
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                    // Only the owner of the profile gets the action buttons; role 0 entries get an extra one
                    if (followerData.role == 0 && athleteId != null && settingsDelegate.value.athleteId == athleteId) {

                        IconButton(
                            onClick = {
                                CoroutineScope(Dispatchers.IO).launch {
                                    try {
                                        followLoading.value = true

                                        val authService = RetrofitHelper.authService

                                        // The token comes from settings at click time, and the
                                        // row's athlete_id names the follower to confirm.
                                        val response = authService.confirmFollower(
                                            apiKey = settingsDelegate.value.token,
                                            athleteId = followerData.athlete_id
                                        )

                                        if(response.isSuccessful){
                                            val answer = response.body()
                                            if(answer != null && answer.error == 0){
                                                // Builds from the current followers.value, not the
                                                // snapshot taken at composition, so a change made
                                                // meanwhile by another row's request is kept. For
                                                // example, [A role 0, B role 1] with A confirmed
                                                // becomes [A role 1, B]. A no longer has role 0, so
                                                // this button is gone after recomposition.
                                                val newList: MutableList<FollowersData> = mutableListOf()
                                                followers.value.forEach {
                                                    if(it.athlete_id != followerData.athlete_id){
                                                        newList.add(it)
                                                    } else {
                                                        newList.add(it.copy(role = 1))
                                                    }
                                                }
                                                followers.value = newList
                                            }
                                        } else {
                                            // A non-2xx response leaves the list unchanged, and
                                            // its error body is only closed. A success whose body
                                            // is null or whose error is not 0 is likewise ignored.
                                            val errorBody = response.errorBody()
                                            errorBody?.close()
                                        }
                                        // Cleared on every path that returns normally; the catch
                                        // does the same for thrown exceptions, so the button is
                                        // enabled again either way.
                                        followLoading.value = false
                                    } catch (e:Exception){
                                        Log.e("svhttp", "Error unsubscribe information", e)
                                        followLoading.value = false
                                    }
                                }
                            },
                            enabled = !followLoading.value,
                            content = {
                                if (followLoading.value) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = Color.Gray,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    Icon(
                                        imageVector = Icons.Default.Add,
                                        contentDescription = "Follow"
                                    )
                                }
                            }
                        )
                    }
                    // The remove button is shown for every follower, whatever the role, so a
                    // role-0 row has both buttons.
                    if(athleteId != null && settingsDelegate.value.athleteId == athleteId) {
                        IconButton(
                            onClick = {
                                CoroutineScope(Dispatchers.IO).launch {
                                    try {
                                        unfollowLoading.value = true

                                        val authService = RetrofitHelper.authService

                                        // Same token and athlete_id as the confirm call; only the
                                        // endpoint and the list update differ.
                                        val response = authService.kickFollower(
                                            apiKey = settingsDelegate.value.token,
                                            athleteId = followerData.athlete_id
                                        )

                                        if(response.isSuccessful){
                                            val answer = response.body()
                                            if(answer != null && answer.error == 0){
                                                // Keeps every entry whose athlete_id differs, so any
                                                // entry with this id is dropped. For example,
                                                // kicking B from [A, B, C] leaves [A, C].
                                                val newList: MutableList<FollowersData> = mutableListOf()
                                                followers.value.forEach{
                                                    if(it.athlete_id != followerData.athlete_id){
                                                        newList.add(it)
                                                    }
                                                }
                                                followers.value = newList
                                            }
                                        } else {
                                            val errorBody = response.errorBody()
                                            errorBody?.close()
                                        }
                                        // Cleared after success and failure responses alike, and
                                        // the catch below does the same for exceptions.
                                        unfollowLoading.value = false
                                    } catch (e:Exception){
                                        Log.e("svhttp", "Error unsubscribe information", e)
                                        unfollowLoading.value = false
                                    }

                                }
                            },
                            enabled = !unfollowLoading.value,
                            content = {
                                if (unfollowLoading.value) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = Color.Gray,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    Icon(
                                        imageVector = Icons.Default.Close,
                                        contentDescription = "Unfollow"
                                    )
                                }
                            }
                        )
                    }
                }
            }
        )
    }
}
