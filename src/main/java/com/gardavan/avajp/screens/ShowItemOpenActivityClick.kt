/*
 * A click handler that reads activityId when clicked, not when built, so one instance follows
 * later changes to the track and passes the current id to openActivity.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.State
import com.gardavan.avajp.data.TrackItem

/** Opens the activity linked to the current track. */
internal class ShowItemOpenActivityClick(
                private val openActivity: (Int) -> Unit,
                private val trackInfo: State<TrackItem>
        ) : () -> Unit {
            override fun invoke() {
                openActivity(trackInfo.value.activityId)
            }
        }
