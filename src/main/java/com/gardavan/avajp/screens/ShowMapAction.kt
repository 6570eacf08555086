/*
 * Opens the map with the current activity's title and distance and the given activityId.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.gardavan.avajp.data.ActivityData

internal class ShowMapAction(
  private val showMap: (title: String, activityId: Int, distance: Float) -> Unit,
  private val activity: MutableState<ActivityData>,
  private val activityId: Int?
) : () -> Unit {
  override fun invoke() {
    // Throws if activityId is null when clicked.
    showMap(activity.value.title, activityId!!, activity.value.distance)
  }
}
