package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsBike
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R

/**
 * This composable function is used to render a list item for equipment within the settings screen.
 * It provides an interactive list item, with a clickable area that triggers an action
 * when tapped.
 *
 * @param listEquipment The lambda function that is invoked when the list item is clicked.
 */
@Composable
internal fun LazyItemScope.ListEquipmentItem(
    listEquipment: () -> Unit
) {
    // The whole row triggers listEquipment. The AutoMirrored icon variant flips the bike glyph in
    // right-to-left layouts, and the headline string doubles as its content description.
    ListItem(
        headlineContent = { Text(text = stringResource(R.string.show_equipment)) },
        modifier = Modifier.clickable { listEquipment() },
        supportingContent = { Text(text = stringResource(id = R.string.show_equipment_help)) },
        trailingContent = {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.DirectionsBike,
                contentDescription = stringResource(id = R.string.show_equipment),
            )
        }
    )
    // The separator belongs to this item, so reordering rows keeps one divider under each.
    HorizontalDivider()
}
