package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.gardavan.avajp.R

/**
 * This composable function renders a list item for notification permissions within the Settings screen.
 *
 * @param notificationPermissionState The state of the notification permission used to determine whether the permission is granted
 *        and to launch the permission request when clicked.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun LazyItemScope.NotificationPermissionItem(
    notificationPermissionState: PermissionState
) {
    // Both the row click and the switch launch the permission request. The switch only mirrors the
    // grant and is disabled once granted, so it cannot be turned off here.
    ListItem(
        headlineContent = { Text(text = stringResource(R.string.notification_permission)) },
        modifier = Modifier.clickable { notificationPermissionState.launchPermissionRequest() },
        supportingContent = { Text(text = stringResource(R.string.notification_permission_help)) },
        trailingContent = {
            val checked = notificationPermissionState.status.isGranted
            Switch(
                checked = checked,
                onCheckedChange = { notificationPermissionState.launchPermissionRequest() },
                enabled = !notificationPermissionState.status.isGranted
            )
        }
    )
    // The divider is emitted inside the item, so each row carries its own separator below it.
    HorizontalDivider()
}
