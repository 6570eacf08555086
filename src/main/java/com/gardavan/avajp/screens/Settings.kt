/*
 * Builds the settings screen. `Settings` reads stored settings from a `DataStoreManager` as
 * Compose state, works out the app version and prepares view intents for external links. It hands
 * all of these to `SettingsLazyListContent`, whose result fills the `LazyColumn`. A shared boolean
 * state controls the logout dialog: it is passed into the list content, and the dialog clears it.
 * `SwitchMenuItem` saves a flipped boolean preference on an IO coroutine, and `SettingsHeader`
 * draws a centered section title with a divider.
 */
package com.gardavan.avajp.screens

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberPermissionState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.utils.SimpleAlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun Settings(
    model: MainViewModel = viewModel(factory = MainViewModel.factory),
    editAthlete: () -> Unit,
    editEquipment: () -> Unit,
    listEquipment: () -> Unit,
    privacySettings: () -> Unit,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val settingsManager = DataStoreManager(context)
    val showLogoutDialog = remember { mutableStateOf(false) }
    val permissionState = rememberPermissionState(android.Manifest.permission.POST_NOTIFICATIONS)
    // `SettingsData()` is shown until the settings flow emits its first value. After that, each
    // emission recomposes this screen with the stored values.
    val settings = settingsManager.settings.collectAsState(SettingsData())
    val uriHandler = LocalUriHandler.current
    // The intents are remembered, so the same `Intent` objects are kept across recompositions
    // instead of being rebuilt each time.
    val intentVK = remember { Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/exampleclub")) }
    val intentTelegram = remember { Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/examplechannel")) }
    val intentAvastr = remember { Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/")) }
    // Falls back to "-" when `versionName` is null or the package lookup throws
    // `NameNotFoundException`. The screen therefore always gets a string to show.
    val version = try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        packageInfo.versionName ?: "-"
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        "-"
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(id = R.string.menu_settings)) },
                navigationIcon = {
                    IconButton(onClick = onClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                }
            )
        }
    ) { innerPadding ->
        LazyColumn(modifier = Modifier.padding(innerPadding)) {
            // `SettingsLazyListContent` returns a function, which is called here with this
            // `LazyListScope` as its argument. That call adds the function's items to this column.
            SettingsLazyListContent(
                currentSettings = settings,
                settingsDataStore = settingsManager,
                notificationPermissionState = permissionState,
                editAthlete = editAthlete,
                dirty = 0,
                listEquipment = listEquipment,
                privacySettings = privacySettings,
                showLogoutDialog = showLogoutDialog,
                context = context,
                uriHandler = uriHandler,
                version = version,
                intentVK = intentVK,
                intentTelegram = intentTelegram,
                intentAvastr = intentAvastr,
            )(this)
        }
    }

    // The dialog is composed outside the `Scaffold`, and only while the flag is true. Dismiss and
    // confirm both reset the flag, and confirm first calls `model.logout()`.
    if (showLogoutDialog.value)
        SimpleAlertDialog(
            onDismiss = { showLogoutDialog.value = false },
            onConfirm = {
                model.logout()
                showLogoutDialog.value = false
            },
            title = stringResource(R.string.confirm_logout),
            text = stringResource(R.string.text_logout),
            icon = Icons.Default.Warning
        )
}

/**
 * Renders one settings row with a switch. Clicking the row or the switch stores the negated value
 * under `parameterName`.
 */
@Composable
fun SwitchMenuItem(
    settingsManager: DataStoreManager,
    text: String,
    help: String,
    parameterName: Preferences.Key<Boolean>,
    value: Boolean
) {
    // Writes go to `Dispatchers.IO`, so the DataStore save runs off the main thread. A new scope
    // is created each time this function composes.
    val scope = CoroutineScope(Dispatchers.IO)
    // `switcher` is a plain local copy of `value`, not Compose state, so changing it does not
    // trigger recomposition. The switch's displayed position changes only when this function is
    // composed again with a new `value`.
    var switcher = value
    ListItem(
        headlineContent = { Text(text) },
        modifier = Modifier
            .clickable {
                // Flips the local copy, then saves it. For example, with `value` true, one click
                // saves false. A second click before recomposition saves true again, because
                // `switcher` has already been flipped to false.
                switcher = !switcher
                scope.launch { settingsManager.saveBooleanSetting(parameterName, switcher) }
            },
        supportingContent = { Text(help) },
        trailingContent = {
            Switch(
                checked = switcher,
                onCheckedChange = {
                    switcher = !switcher
                    scope.launch { settingsManager.saveBooleanSetting(parameterName, switcher) }
                }
            )
        }
    )
    HorizontalDivider()
}

/**
 * Draws a section title across the full width with 10dp of vertical padding, centered and in the
 * `titleMedium` style.
 */
@Composable
fun SettingsHeader(header: String) {
    Text(
        header,
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium
    )
    // Divides the header from the rows that follow it.
    HorizontalDivider()
}
