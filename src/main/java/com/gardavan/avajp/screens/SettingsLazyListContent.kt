/*
 * Fills a lazy list with the settings screen rows in a fixed order: two preference switches, a
 * notification-permission row on Android 13 and later, a block of account rows, then help, docs
 * and social links. The class implements Function1<LazyListScope, Unit>, so an instance can be
 * passed wherever a LazyColumn content lambda is expected. Switch rows read currentSettings and
 * write through settingsDataStore. Navigation rows only call the supplied callbacks, and the
 * logout row only raises the shared showLogoutDialog flag.
 */
package com.gardavan.avajp.screens

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import com.google.accompanist.permissions.PermissionState
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager

/**
 * Holds everything the rows need as constructor values, so the list content is built without
 * capturing locals; the State and MutableState references keep reads and writes tied to the
 * caller's Compose state.
 */
@OptIn(ExperimentalPermissionsApi::class)
internal class SettingsLazyListContent(
    private val currentSettings: State<SettingsData>,
    private val settingsDataStore: DataStoreManager,
    private val notificationPermissionState: PermissionState,
    private val editAthlete: () -> Unit,
    private val dirty: Int,
    private val listEquipment: () -> Unit,
    private val privacySettings: () -> Unit,
    private val showLogoutDialog: MutableState<Boolean>,
    private val context: Context,
    private val uriHandler: UriHandler,
    private val version: String,
    private val intentVK: Intent,
    private val intentTelegram: Intent,
    private val intentAvastr: Intent,
) : Function1<LazyListScope, Unit> {
    /**
     * Each lazyColumn.item call adds one row, and rows appear in call order, so moving a call
     * reorders the screen.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            AutoSendSwitchItem(
                settingsDataStore = settingsDataStore,
                currentSettings = currentSettings
            )
        }

        lazyColumn.item {
            AutoDeleteSwitchItem(
                settingsDataStore = settingsDataStore,
                currentSettings = currentSettings
            )
        }

        // The runtime notification permission exists from API 33 (TIRAMISU), so on older devices
        // this row is left out entirely rather than shown disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            lazyColumn.item {
                NotificationPermissionItem(notificationPermissionState = notificationPermissionState)
            }
        }

        // Account-related items are only shown when a token is present
        if (currentSettings.value.token != "") {
            // An empty token hides all six rows in this block, from the speed switch through
            // logout.
            lazyColumn.item {
                ShowSpeedSwitchItem(
                    settingsDataStore = settingsDataStore,
                    currentSettings = currentSettings
                )
            }

            lazyColumn.item {
                ShowMoveTimeSwitchItem(
                    settingsDataStore = settingsDataStore,
                    currentSettings = currentSettings
                )
            }

            lazyColumn.item {
                EditAthleteItem(
                    editAthlete = editAthlete
                )
            }

            lazyColumn.item {
                ListEquipmentItem(
                    listEquipment = listEquipment
                )
            }

            // The privacy row is built inline: tapping anywhere on it calls privacySettings, and
            // the arrow icon is fixed at 16 dp.
            lazyColumn.item {
                ListItem(
                    headlineContent = { Text(text = "Приватность") },
                    modifier = Modifier.clickable { privacySettings() },
                    supportingContent = { Text("Удаление аккаунта") },
                    trailingContent = {
                        Icon(
                            imageVector = Icons.Default.ArrowForwardIos,
                            contentDescription = "Приватность",
                            modifier = Modifier.size(16.dp)
                        )
                    }
                )
                // The divider sits inside the privacy item, so it moves and disappears together
                // with that row.
                HorizontalDivider()
            }

            lazyColumn.item {
                ListItem(
                    headlineContent = { Text(text = "Выйти из аккаунта") },
                    modifier = Modifier.clickable {
                        // Only raises the shared flag; no sign-out happens in this row, and it is
                        // left to whatever reacts to showLogoutDialog.
                        showLogoutDialog.value = true
                    },
                    supportingContent = { Text("Аппликация предложит снова пройти авторизацию через stravа") },
                    trailingContent = {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Logout,
                            contentDescription = "Выйти",
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                )
            }
        }

        // Rows from here on are shown whether or not a token is present.
        lazyColumn.item {
            SettingsHelpItem(context = context)
        }

        lazyColumn.item {
            SettingsDocsItem(uriHandler = uriHandler)
        }

        // The footer row receives the version string and three prebuilt intents, passed through
        // unchanged.
        lazyColumn.item {
            SettingsSocialLinksRow(
                version = version,
                context = context,
                intentVK = intentVK,
                intentTelegram = intentTelegram,
                intentAvastr = intentAvastr
            )
        }
    }
}
