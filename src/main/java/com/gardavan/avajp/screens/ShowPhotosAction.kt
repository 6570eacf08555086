/*
 * Does the same as the single-photo action but always starts at index 0. The ids are read from
 * state at click time.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.gardavan.avajp.data.ActivityData

internal class ShowPhotosAction(
    private val showPhotos :(Int, Int, Int)-> Unit,
    private val activity :MutableState<ActivityData>
    ) : () -> Unit{
    override fun invoke() {
        showPhotos(activity.value.athlete_id, activity.value.activity_id, 0)
    }
}
