/*
 * Renders a clickable documentation row in the settings list that opens a web page through the
 * supplied UriHandler, followed by a divider. The row and the divider are emitted as siblings
 * inside the calling lazy item, so the divider always sits directly below the row.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R

@Composable
fun LazyItemScope.SettingsDocsItem(
    uriHandler: UriHandler
) {

    // Tapping anywhere on the row hands a fixed address to the UriHandler. The headline and
    // supporting text come from string resources, so they follow the device locale, and the
    // trailing slot holds only blank text.
    ListItem(
        modifier = Modifier.clickable(
            onClick = {
                uriHandler.openUri(
                    "https://site.example/help/docs/category/приложение-avarec"
                )
            }),

        headlineContent = {
            Text(stringResource(R.string.title_instruction))
        },
        supportingContent = {
            Text(stringResource(R.string.title_instruction_help))
        },
        trailingContent = {
            Text("  ")
        }
    )

    HorizontalDivider()
}
