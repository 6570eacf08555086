/*
 * Click handler that calls showPhotos with the current activity's athlete id and activity id, plus
 * the photo index fixed at construction.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.gardavan.avajp.data.ActivityData

internal class ShowPhotoAction(
    private val showPhotos: (Int, Int, Int) -> Unit,
    private val activity: MutableState<ActivityData>,
    private val index: Int
) : () -> Unit{
    override fun invoke() {
        showPhotos(activity.value.athlete_id, activity.value.activity_id, index)
    }
}
