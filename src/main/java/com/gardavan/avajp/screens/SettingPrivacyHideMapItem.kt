/*
 * Renders one lazy-list row that shows and edits the hide-map privacy flag, kept in a
 * MutableState<Boolean> owned by the caller. The Switch sets the state to its new checked value. A
 * click on the row inverts it. Either path triggers recomposition wherever the state is read, and
 * a divider follows the row.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R

internal class SettingPrivacyHideMapItem(
    private val hideMap: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        ListItem(
            headlineContent = { Text(text = stringResource(id = R.string.text_hide_map)) },
            supportingContent = { Text(text = stringResource(id = R.string.text_hide_map_hint)) },
            trailingContent = {
                Switch(
                    checked = hideMap.value,
                    onCheckedChange = { hideMap.value = it }
                )
            },
            modifier = Modifier.clickable {
                // A tap on the row inverts the flag, so false becomes true and true becomes false.
                hideMap.value = !hideMap.value
            }
        )
        HorizontalDivider()
    }
}
