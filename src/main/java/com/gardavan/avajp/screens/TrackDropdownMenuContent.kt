/*
 * Builds the items of the track screen's overflow menu and the click actions behind them, which
 * act only by writing shared Compose state or calling the callbacks passed in. On each composition
 * the content reads the token setting and the track's activityId to decide which items appear. The
 * send, export and delete actions first hide the menu, then start a send, show an activity or
 * raise a dialog flag. The edit, export and delete actions are remembered with their inputs as
 * keys, so one instance is reused until those inputs change.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.repository.SendService

/**
 * Holds references to state owned by the caller, so every write made here shows up wherever that
 * state is read.
 */
internal class TrackDropdownMenuContent(
    private val editTrack: (Int) -> Unit,
    private val trackId: Int?,
    private val dirty: Int,
    private val showExportDialog: MutableState<Boolean>,
    private val showDropDownMenu: MutableState<Boolean>,
    private val trackInfo: State<TrackItem>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val settings: State<SettingsData>,
    private val context: Context,
    private val onClick: () -> Unit,
    private val showActivity: (Int) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        with(p1) {
            // Keyed on editTrack and trackId, so a changed track id gives a new action instead of
            // one that still holds the old id.
            val editAction = remember(editTrack, trackId) { TrackEditAction(editTrack, trackId) }
            DropdownMenuItem(text = TrackEditLabel, onClick = editAction)
            // Only offered when a service token is configured
            if (trackSettings(settings).token != "") {
                DropdownMenuItem(text = TrackDropdownItemLabel(trackInfo), onClick = TrackDropdownItemClick(trackInfo, showDropDownMenu, context, onClick, showActivity))
            }
            val exportAction = remember(showExportDialog, showDropDownMenu) { TrackExportAction(showExportDialog, showDropDownMenu) }
            DropdownMenuItem(text = TrackExportLabel, onClick = exportAction)
            // Delete needs an activityId of zero or more, while the label treats only values above
            // zero as sent: an activityId of 0 shows both the send item and delete, and -1 hides
            // delete.
            if (trackInfo.value.activityId >= 0) {
                val deleteAction = remember(showDropDownMenu, showDeleteDialog) { TrackDeleteAction(showDropDownMenu, showDeleteDialog) }
                DropdownMenuItem(text = TrackDeleteLabel, onClick = deleteAction)
            }
        }
    }
}

internal val TrackEditLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.button_edit)) }
internal val TrackExportLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.button_export_select)) }
internal val TrackDeleteLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.button_delete)) }

/**
 * Reads the current settings value during composition, so a settings change recomposes the menu.
 */
internal fun trackSettings(settings: State<SettingsData>): SettingsData = settings.value

internal class TrackEditAction(private val editTrack: (Int) -> Unit, private val trackId: Int?) : () -> Unit {
    override fun invoke() {
        // trackId is checked only here, at click time; a null id throws NullPointerException.
        editTrack(trackId!!)
    }
}

// Label of the send/open item: open for a sent track, send otherwise
internal fun TrackDropdownItemLabel(trackInfo: State<TrackItem>): @Composable () -> Unit = {
    Text(text = stringResource(if (trackInfo.value.activityId > 0) R.string.button_show else R.string.button_upload))
}

/**
 * A sent track opens its activity; an unsent one is handed to SendService as the "data" extra and
 * the screen is left.
 */
internal class TrackDropdownItemClick(
    private val trackInfo: State<TrackItem>,
    private val showDropDownMenu: MutableState<Boolean>,
    private val context: Context,
    private val onClick: () -> Unit,
    private val showActivity: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The menu closes before either branch runs, so it is gone whether an activity is shown or
        // a send starts.
        showDropDownMenu.value = false
        if (trackInfo.value.activityId > 0) showActivity(trackInfo.value.activityId)
        else {
            // The whole TrackItem travels as the "data" extra, which compiles only because
            // TrackItem is Parcelable or Serializable.
            context.startService(Intent(context, SendService::class.java).putExtra("data", trackInfo.value))
            // onClick runs only after the send service is started, never when an activity is
            // shown.
            onClick()
        }
    }
}

internal class TrackExportAction(
    private val showExportDialog: MutableState<Boolean>,
    private val showDropDownMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The export dialog itself is drawn by whatever code reads showExportDialog.
     */
    override fun invoke() {
        showDropDownMenu.value = false
        showExportDialog.value = true
    }
}

internal class TrackDeleteAction(
    private val showDropDownMenu: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Same pattern as export: the confirmation is drawn by whatever code reads showDeleteDialog.
     */
    override fun invoke() {
        showDropDownMenu.value = false
        showDeleteDialog.value = true
    }
}
