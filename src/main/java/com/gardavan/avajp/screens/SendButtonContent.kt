/*
 * Builds the composable body of the send button, which switches on the shared sending flag.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.R

internal fun sendButtonContent(
    sendingComment: MutableState<Boolean>
) = @Composable {
    // When the flag is false, a send icon is shown. When it is true, a spinner is shown instead.
    // The sender must reset the flag after each attempt, or the spinner stays.
    when (sendingComment.value) {
        false -> {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = stringResource(id = R.string.button_send_comment)
            )
        }

        else -> {
            // Only the width is constrained, to 24 dp, while a send is in progress.
            CircularProgressIndicator(
                modifier = Modifier.width(24.dp),
            )
        }
    }

}
