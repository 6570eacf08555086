/*
 * Click handler that asks the view model to join the event whose id it reads from the activity
 * state at click time.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.data.ActivityData

internal class JoinEventAction(
  private val viewModel: MainViewModel,
  private val activity: MutableState<ActivityData>
) : () -> Unit {
  override fun invoke() {
    viewModel.joinEvent(activity.value.activity_id)
  }
}
