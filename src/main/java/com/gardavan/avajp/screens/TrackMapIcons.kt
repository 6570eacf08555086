/*
 * Gives the track screen fixed slot contents: five empty composables and three icons. The icons'
 * content descriptions come from string resources, so screen readers announce to-start, to-end and
 * information.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R

/**
 * Holds the composable singleton lambdas used by the track screen.
 */
internal object TrackMapIcons {
    /**
     * Each lambda is a val in this object, so it is created once and every read returns the same
     * instance across recompositions.
     */
    val lambda_1: @Composable () -> Unit = {}

    /**
     * An empty body means a slot given this lambda draws nothing, yet the slot is still non-null.
     */
    val lambda_2: @Composable () -> Unit = {}

    /**
     * lambda_3 to lambda_5 are empty as well; each is still a separate object, so slots given
     * different ones do not share an instance.
     */
    val lambda_3: @Composable () -> Unit = {}

    val lambda_4: @Composable () -> Unit = {}

    val lambda_5: @Composable () -> Unit = {}

    // To-start button icon
    val toStartIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.baseline_play_arrow_24),
            contentDescription = stringResource(R.string.to_start)
        )
    }

    // To-end button icon
    val toEndIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.baseline_stop_24),
            contentDescription = stringResource(R.string.to_end)
        )
    }

    // Information button icon
    val informationIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.baseline_bar_chart_24),
            contentDescription = stringResource(R.string.information)
        )
    }
}
