package com.gardavan.avajp.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R

/**
 * Join / refuse button of the challenge top bar; shows no label once the challenge has ended.
 */
@Composable
internal fun ChallengeTopBarAction(
    viewModel: MainViewModel,
    challengeId: Int?,
    challengeEnded: Long
) {

    // challengeId!! throws if the id is null when clicked. The button is disabled while the
    // challenge state is loading.
    TextButton(
        onClick = {
            viewModel.joinChallenge(challengeId!!)
        },
        enabled = !viewModel.getChallengeState.value.isLoading
    ) {
        // When challengeEnded is 0 or below, neither branch runs, so the button has no
        // label but stays clickable.
        if (viewModel.getChallengeState.value.data.member && challengeEnded > 0) {
            Text(
                stringResource(R.string.challenge_refuse)
            )
        } else if (!viewModel.getChallengeState.value.data.member && challengeEnded > 0) {
            Text(
                stringResource(R.string.challenge_join)
            )
        }

    }
}
