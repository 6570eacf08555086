package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R

/**
 * This composable renders a lazy item in the settings that allows users to edit athlete information.
 * It utilizes a `ListItem` component to display the headline, supporting text, and an icon for editing.
 *
 * @param editAthlete A lambda function that is invoked when the item is clicked.
 */
@Composable
internal fun LazyItemScope.EditAthleteItem(
    editAthlete: () -> Unit
) {
    // The whole row is clickable, not only the icon. The icon reuses the headline string as its
    // content description, so screen readers announce the same label.
    ListItem(
        headlineContent = { Text(text = stringResource(R.string.edit_athlete)) },
        modifier = Modifier.clickable { editAthlete() },
        supportingContent = { Text(text = stringResource(R.string.edit_athlete_help)) },
        trailingContent = {
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = stringResource(R.string.edit_athlete),
            )
        }
    )
    // The separator belongs to this item, so reordering rows keeps one divider under each.
    HorizontalDivider()
}
