/*
 * Supplies a button's text as a RowScope composable slot, showing the refuse string when the
 * activity's member flag is set and the join string otherwise.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityData

internal class JoinButtonLabel(
  private val activity: MutableState<ActivityData>
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    // Reading activity.value here makes the label recompose when membership changes.
    Text(
      text =
        stringResource(if (activity.value.member) R.string.challenge_refuse else R.string.challenge_join)
    )
  }
}
