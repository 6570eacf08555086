/*
 * Builds the trailing top-bar buttons from state held by the caller: a first slot chosen by the
 * track's activityId, then save and edit buttons that are shown in every case. The class only
 * holds references to those states and callbacks. Content must be called from composition inside a
 * Row scope, and each recomposition rereads trackInfo, so the first slot changes when the
 * activityId changes. allowEdit is both written here and read to enable the upload button, so the
 * branch taken also decides whether editing is allowed.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem

/** The trailing top-bar actions: send or open activity (depending on activityId),
 * save, and edit. */
internal class ShowItemTopBarActions(
                private val trackInfo: State<TrackItem>,
                private val allowEdit: MutableState<Boolean>,
                private val currentSettings: State<SettingsData>,
                private val onClick: () -> Unit,
                private val openActivity: (Int) -> Unit,
                private val openAlertDialog: MutableState<Boolean>,
                private val context: Context,
                private val mainViewModel: MainViewModel,
                private val title: MutableState<String>,
                private val description: MutableState<String>,
                private val sport: MutableIntState,
                private val visible: MutableIntState,
                private val selectImageUris: MutableState<List<Uri>>
            ) {
            @Composable
            fun RowScope.Content() {
                // activityId picks the first slot: -1 shows a progress spinner, 0 shows the upload
                // button, and any other value, for example 42, shows a button that opens activity
                // 42.
                when (trackInfo.value.activityId) {
                        -1 -> {
                        CircularProgressIndicator(
                            modifier = Modifier.width(24.dp)
                        )
                            // The lock is written on each composition of this branch, so editing
                            // stays locked; with autoDelete, onClick runs once the branch is entered.
                            allowEdit.value = false
                            if(currentSettings.value.autoDelete) LaunchedEffect(trackInfo.value.activityId) { onClick() }
                        }
                        0 -> {
                            // A new handler object is built on each recomposition and reads
                            // trackInfo only when clicked; the button turns disabled once
                            // allowEdit becomes false, which that handler itself sets.
                            IconButton(
                                onClick = ShowItemStartService(
                                    context, trackInfo, allowEdit, currentSettings, onClick
                                ), enabled = allowEdit.value
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.CloudUpload,
                                    contentDescription = "Localized description",
                                )
                            }

                        }
                        else -> {
                            // A linked activity unlocks editing on every composition of this
                            // branch, undoing the lock set by the -1 branch or by the upload
                            // handler.
                            allowEdit.value = true
                            // Remembered per openActivity and trackInfo pair; because the handler
                            // reads the id at click time, a changed activityId needs no new
                            // instance.
                            val openActivity = remember(openActivity,trackInfo) { ShowItemOpenActivityClick(openActivity,trackInfo) }
                            IconButton(
                                onClick = openActivity) {
                                Icon(
                                    imageVector = Icons.Filled.OpenInNew,
                                    contentDescription = "Localized description",
                                )
                            }

                        }
                    }

                    // Save is offered in every branch and is not gated by allowEdit; whether
                    // anything is saved depends on the handler's own moveTime check.
                    IconButton(onClick = ShowItemSaveClick(
                        trackInfo,
                        mainViewModel,
                        title,
                        description,
                        sport,
                        visible,
                        selectImageUris,
                        context
                    )) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = "Localized description",
                        )
                    }
                    // The Edit button only raises the dialog flag, and it stays enabled whatever
                    // allowEdit holds.
                    val openDialog = remember(openAlertDialog) { ShowItemOpenDialogClick(openAlertDialog) }
                    IconButton(onClick = openDialog) {
                        Icon(
                            imageVector = Icons.Filled.Edit,
                            contentDescription = "Localized description",
                        )
                    }
            }
        }
