/*
 * Builds the help section of the settings list: a divider, a section header, a feedback row that
 * starts an email through sendMail, then a closing divider. All four are emitted in this order
 * inside one lazy item, so the two dividers frame the section above and below.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.sendMail

@Composable
fun LazyItemScope.SettingsHelpItem(
    context: Context
) {
    HorizontalDivider()

    SettingsHeader(stringResource(R.string.title_help))

    // A tap passes the given Context, a fixed recipient and a fixed subject to sendMail, which
    // does all of the message composing.
    ListItem(
        modifier = Modifier.clickable(onClick = {
            sendMail(context,
                "feedback@mail.example",
                "AVAstr feedback")
        }),

        headlineContent = {
            Text(
                stringResource(R.string.title_feedback),
            )
        },
        supportingContent = {
            Text(
                stringResource(R.string.title_feedback_help),
            )
        },
        trailingContent = {
            Text("  ")
        })

    HorizontalDivider()
}
