/*
 * Holds the shared Compose pieces of the app: dialogs for adding activities, exporting, captions,
 * photos, dates and times, and display parts for athletes, statistics, comments, attempts, sports
 * and equipment. Each piece keeps at most its own small UI state, such as an open dialog or an
 * edited caption. Choices are reported through callback parameters, so the caller owns the data
 * and decides what a tap does. Some pieces hand their content to helper classes, for example
 * PickedPhotosRowContent for the photo row and the comment click, key and content type helpers.
 * The label lambdas at the top are shared with the dialog contents.
 */
package com.gardavan.avajp.utils

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.ui.draw.drawBehind
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityAttemptData
import com.gardavan.avajp.data.CommentsData
import com.gardavan.avajp.data.EquipmentData
import com.gardavan.avajp.data.LikesData
import com.gardavan.avajp.data.MemberData
import com.gardavan.avajp.data.StatisticsData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.screens.PickedPhotosRowContent
import com.gardavan.avajp.screens.requestFocusAfterDelay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Button labels of AddActivityDialogContent.
internal val btnAddFileStr: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.button_import_file)) }
internal val btnAddManualStr: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.button_manual_add)) }
internal val btnAddPostStr: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.button_post_add)) }

// Label, placeholder and button text of CaptionDialogContent.
internal val captionLabel: @Composable () -> Unit = { Text(stringResource(R.string.text_caption)) }
internal val captionPlaceholder: @Composable () -> Unit = { Text(stringResource(R.string.entry_caption)) }
internal val captionSaveText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.button_save)) }

/**
 * Round add button; icon defaults to a plus and text is its content description.
 */
@Composable
fun AddActivity(onClick: () -> Unit, icon: ImageVector?, text: String?) {
    // A null icon falls back to the plus; a null text leaves the button without a content
    // description.
    FloatingActionButton(onClick = onClick) {
        Icon(icon ?: Icons.Default.Add, contentDescription = text)
    }
}

/**
 * The choices are post, import and manual entry; dismiss only closes the dialog.
 */
@Composable
fun AddActivityDialog(title: String, post: () -> Unit, importFile: () -> Unit, manual: () -> Unit, dismiss: () -> Unit) {
    Dialog(onDismissRequest = dismiss) {
        // AddActivityDialogContent takes the callbacks in the order importFile, manual, post,
        // which differs from this function's parameter order.
        Card(content = AddActivityDialogContent(title, importFile, manual, post))
    }
}

/**
 * Sets the activity's requested orientation while this is composed, and restores the previous
 * one when it leaves.
 */
@Composable
fun LockScreenOrientation(orientation: Int) {
    // A context that is not an Activity gives no effect, so nothing is locked or restored.
    val activity = LocalContext.current as? Activity ?: return
    // Keyed on orientation. A new value first runs onDispose, restoring the earlier orientation,
    // then reads it again as original and sets the new one. So original is always the orientation
    // from before this composable.
    DisposableEffect(orientation) {
        val original = activity.requestedOrientation
        activity.requestedOrientation = orientation
        onDispose { activity.requestedOrientation = original }
    }
}

@Composable
fun SimpleAlertDialog(onDismiss: () -> Unit, onConfirm: () -> Unit, title: String, text: String, icon: ImageVector) {
    // Cancel and an outside tap both call onDismiss; only OK calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.button_ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.button_cancel)) } },
        icon = { Icon(icon, contentDescription = null) },
        title = { Text(title) },
        text = { Text(text) }
    )
}

/**
 * While converting is set, a spinner replaces the two export buttons.
 */
@Composable
fun ExportDialog(title: String, converting: MutableState<Boolean>, exportGpx: () -> Unit, exportTcx: () -> Unit, dismiss: () -> Unit) {
    // AlertDialog requires a confirm slot, which is left empty because the choices sit in the text
    // slot. converting is only read here and set by the caller, and Cancel stays usable during
    // conversion.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.button_cancel)) } },
        title = { Text(title) },
        text = {
            if (converting.value) CircularProgressIndicator()
            else Column {
                TextButton(onClick = exportGpx) { Text(stringResource(R.string.button_export_gpx)) }
                TextButton(onClick = exportTcx) { Text(stringResource(R.string.button_export_tcx)) }
            }
        }
    )
}

/**
 * Edits a copy of text; confirm gets the edited caption, then the dialog closes through cancel.
 */
@Composable
fun CaptionDialog(text: String, confirm: (String) -> Unit, cancel: () -> Unit) {
    // remember has no key, so a changed text argument is not picked up while the dialog stays
    // composed.
    val caption = remember { mutableStateOf(text) }
    val focusRequester = remember { FocusRequester() }
    Dialog(onDismissRequest = cancel) {
        Card {
            CaptionDialogContent(caption, focusRequester, confirm, cancel)
        }
        // Keyed on the remembered requester, so it runs once each time the dialog enters
        // composition.
        LaunchedEffect(focusRequester) { requestFocusAfterDelay(focusRequester) }
    }
}

/**
 * With no photos, a dashed placeholder opens the picker; otherwise the chosen photos are shown,
 * and tapping one removes it.
 */
@Composable
fun PhotoZone(selectImageUris: MutableState<List<Uri>>, multiPhotoPickLauncher: ActivityResultLauncher<PickVisualMediaRequest>) {
    // Both branches are 150 dp high, so adding the first photo does not change the zone's height.
    if (selectImageUris.value.isEmpty()) {
        // 2 px wide, with 10 px dashes and 10 px gaps. drawBehind paints it on the box's own
        // bounds.
        val stroke = Stroke(width = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f))
        val dashColor = MaterialTheme.colorScheme.onBackground
        // A tap opens the picker for images only; the picked URIs reach selectImageUris through
        // the launcher's result handler, which the caller supplies.
        Box(contentAlignment = Alignment.Center,
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .fillMaxWidth()
                .height(150.dp)
                .background(color = MaterialTheme.colorScheme.surfaceContainerLow)
                .clickable { multiPhotoPickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                .drawBehind { drawRect(color = dashColor, style = stroke) }
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(painterResource(R.drawable.baseline_photo_24), contentDescription = stringResource(R.string.button_photo_add), modifier = Modifier.padding(20.dp))
                Text(text = stringResource(R.string.text_add_photo))
            }
        }
    } else {
        // The row reads the same state, so once the list becomes empty this composable shows the
        // placeholder again.
        LazyRow(modifier = Modifier.fillMaxWidth().height(150.dp), content = PickedPhotosRowContent(selectImageUris))
    }
}

/**
 * An icon (none for resId 0), the value and its unit.
 */
@Composable
fun ActivityParameter(resId: Int, param: String, unit: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Padding is applied after size, so the 4 dp comes out of the 20 dp, and the drawn icon is
        // 16 dp wide.
        if (resId != 0) Icon(painterResource(resId), contentDescription = null, modifier = Modifier.size(20.dp).padding(end = 4.dp))
        Text(param, style = MaterialTheme.typography.bodyLarge)
        // The leading space separates unit from value; an empty unit still draws the space.
        Text(" $unit", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun ParameterCell(title: String, value: String, unit: String) {
    // The unit is smaller and aligned to the bottom of the larger value.
    Column(modifier = Modifier.padding(horizontal = 10.dp)) {
        Text(title, style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, style = MaterialTheme.typography.titleLarge)
            Text(" $unit", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The round userpic with the name (and location, if any) beside it; a tap gives athleteId to
 * onClick. version changes the picture's URL, so a new avatar is not taken from the cache.
 */
@Composable
fun AthleteAvatar(
    athleteId: Int,
    athleteName: String,
    version: Int = 0,
    sizePx: Int = 40,
    location: String = "",
    onClick: (Int) -> Unit = {}
) {
    Row(
        modifier = Modifier.clickable { onClick(athleteId) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // athleteId goes into the path and version into the query, so v=0 and v=3 are separate
        // cache entries for the same athlete. sizePx is applied in dp: 40 gives a 40 dp circle.
        AsyncImage(
            model = "${RetrofitHelper.BASE_URL}img/userpic/$athleteId/64.webp?v=$version",
            contentDescription = athleteName,
            modifier = Modifier.size(sizePx.dp).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.padding(horizontal = 8.dp)) {
            Text(athleteName, style = MaterialTheme.typography.titleSmall)
            // An empty location adds no second line.
            if (location != "") Text(location, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Followers, follows and activities counts; the first two open their sheets, the third calls
 * openStatistic. showPeriods adds this week's totals and the last activity.
 */
@Composable
fun AthleteStatisticShow(
    statisticData: StatisticsData,
    loading: Boolean,
    showFollowers: MutableState<Boolean>,
    showFollows: MutableState<Boolean>,
    showPeriods: Boolean = false,
    openStatistic: () -> Unit
) {
    // While loading, only the spinner is shown and statisticData is not read.
    if (loading) {
        CircularProgressIndicator()
        return
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            ParameterCellClickable(stringResource(R.string.followers), statisticData.followers) { showFollowers.value = true }
            ParameterCellClickable(stringResource(R.string.follows), statisticData.follows) { showFollows.value = true }
            // The third cell passes openStatistic through as is; the first two only set their
            // flags, and the caller shows the sheets.
            ParameterCellClickable(stringResource(R.string.activities), statisticData.activities, openStatistic)
        }
        if (showPeriods) {
            Text(stringResource(R.string.this_week), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                // Week distance and climb are shown with toString, unformatted; time goes through
                // timerFormatterUltraShort.
                ParameterCell(stringResource(R.string.distance), statisticData.this_week.distance.toString(), stringResource(R.string.point_km_short))
                ParameterCell(stringResource(R.string.climb), statisticData.this_week.climb.toString(), stringResource(R.string.point_meter_short))
                ParameterCell(stringResource(R.string.time), timerFormatterUltraShort(statisticData.this_week.time), "")
            }
            // An empty title is taken as no last activity, and the line is left out.
            if (statisticData.last_activity.title != "")
                Text(statisticData.last_activity.title + " " + statisticData.last_activity.date, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
private fun ParameterCellClickable(title: String, value: Int, onClick: () -> Unit) {
    // clickable comes before padding, so the 6 dp padding is part of the touch area.
    Column(modifier = Modifier.clickable(onClick = onClick).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), style = MaterialTheme.typography.titleLarge)
        Text(title, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun ErrorBox(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, and fill, background and padding are added after it,
    // so the padding lies inside the coloured area.
    Box(modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(10.dp)) {
        Text(text, color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/**
 * Renders html (links, bold, italics, line breaks) as styled text.
 */
@Composable
fun HtmlStyledText(html: String, modifier: Modifier = Modifier, style: TextStyle = LocalTextStyle.current, color: Color = Color.Unspecified) {
    // The html is parsed again on every recomposition. A specified color overrides the colour in
    // style; Color.Unspecified keeps the style's colour.
    Text(AnnotatedString.fromHtml(html), modifier = modifier, style = style, color = color)
}

/**
 * Shows date ("yyyy-MM-dd") and lets the user pick another one with RotationDatePicker.
 */
@Composable
fun ShowDatePicker(date: MutableState<String>, modifier: Modifier) {
    // Kept across recompositions, so the picker stays open until its dismiss callback sets this to
    // false.
    val showDialog = remember { mutableStateOf(false) }
    // Read-only with an empty onValueChange, so typing changes nothing; the value changes only
    // through the picker.
    OutlinedTextField(
        value = date.value,
        onValueChange = {},
        modifier = modifier,
        readOnly = true,
        label = { Text(stringResource(R.string.birthday)) },
        trailingIcon = { IconButton(onClick = { showDialog.value = true }) { Icon(Icons.Default.DateRange, contentDescription = null) } }
    )
    if (showDialog.value) {
        // An unparsable date opens the picker on today.
        val cal = Calendar.getInstance()
        try {
            // Locale.ROOT makes parsing independent of the device language; a null result or any
            // exception leaves cal where it was.
            cal.time = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date.value) ?: cal.time
        } catch (e: Exception) {
        }
        // DefaultDate gets the year, Calendar's zero-based month and the day, followed by thisYear
        // - 100 and thisYear.
        val thisYear = Calendar.getInstance()[Calendar.YEAR]
        RotationDatePicker(
            stringResource(R.string.birthday),
            DefaultDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH], thisYear - 100, thisYear),
            { showDialog.value = false }
        ) { picked ->
            // The picker returns "d.M.yyyy".
            val (day, month, year) = picked.split(".").map { it.toInt() }
            // The parts are zero-padded into yyyy-MM-dd order, so day 5 and month 3 become "05"
            // and "03".
            date.value = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day)
        }
    }
}

@Composable
fun UploadImageAlertDialog(onPickCamera: () -> Unit, onPickGallery: () -> Unit, onDismiss: () -> Unit) {
    // Camera sits in the confirm slot and gallery in the dismiss slot; an outside tap only calls
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onPickCamera) { Text(stringResource(R.string.button_camera)) } },
        dismissButton = { TextButton(onClick = onPickGallery) { Text(stringResource(R.string.button_gallery)) } },
        title = { Text(stringResource(R.string.button_photo_add)) }
    )
}

/**
 * One card per attempt; a tap gives the attempt's segment_id to showSegment.
 */
@Composable
fun AttemptsList(attempts: List<ActivityAttemptData>, showSegment: (Int) -> Unit) {
    LazyRow(modifier = Modifier.fillMaxWidth()) {
        // Items are indexed without keys. On a click, a new AttemptSegmentClick is built from
        // showSegment and the tapped attempt and invoked at once.
        items(attempts.size) { index ->
            AttemptsListItemContent(attempts, index, 0.8f) { attempt -> AttemptSegmentClick(showSegment, attempt)() }
        }
    }
}

@Composable
fun AttemptsCardContent(item: ActivityAttemptData, scope: LazyItemScope, speedLabel: String) {
    // speedLabel arrives already formatted; only the km/h unit is added.
    Column(modifier = Modifier.padding(8.dp)) {
        Text(item.title, style = MaterialTheme.typography.titleSmall, maxLines = 1)
        // The place is shown followed by a dot, then the time.
        Text("${item.place}. " + timerFormatterUltraShort(item.time), style = MaterialTheme.typography.bodyMedium)
        Text("$speedLabel " + stringResource(R.string.point_kmph), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The delete button is shown only on myAthleteId's own comments and gives deleteComment the
 * comment_id.
 */
@Composable
fun CommentsList(
    comments: List<CommentsData>,
    lazyListState: LazyListState,
    myAthleteId: Int,
    showAthlete: (Int) -> Unit,
    deleteComment: (Int) -> Unit
) {
    val context = LocalContext.current
    // Remembered per callback, so each wrapper stays the same object until showAthlete or
    // deleteComment changes, instead of being created again for every row.
    val athleteClick = remember(showAthlete) { CommentAthleteClick(showAthlete) }
    val deleteClick = remember(deleteComment) { CommentDeleteClick(deleteComment) }
    LazyColumn(state = lazyListState) {
        // Keys come from CommentIdentity, so rows keep their state when comments are added or
        // removed above them. LazyColumn throws if two items share a key.
        items(
            comments.size,
            key = { CommentIdentity(comments[it]) },
            contentType = CommentsItemContentType(NullContentType, comments)
        ) { index ->
            val comment = comments[index]
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the avatar the remaining width, pushing the date and the delete
                // button to the end of the row.
                Box(modifier = Modifier.weight(1f)) {
                    AthleteAvatar(comment.athlete_id, comment.athlete, onClick = athleteClick)
                }
                Text(dateStringFormatter(context, comment.date), style = MaterialTheme.typography.labelSmall)
                if (comment.athlete_id == myAthleteId)
                    IconButton(onClick = { deleteClick(comment.comment_id) }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.button_delete))
                    }
            }
            // 48 dp lines the text up with the name: a 40 dp avatar plus the 8 dp padding before
            // the name.
            Text(comment.text, modifier = Modifier.padding(start = 48.dp, bottom = 8.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun EditIconButton(activityId: Int, editActivity: (Int) -> Unit) {
    IconButton(onClick = { editActivity(activityId) }) {
        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.button_edit))
    }
}

@Composable
fun Likes(title: String, likes: List<LikesData>, showAthlete: (Int) -> Unit) {
    Column(modifier = Modifier.padding(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // One avatar per like, in list order; a tap gives showAthlete that athlete's id.
        likes.forEach { AthleteAvatar(it.athlete_id, it.athlete, onClick = showAthlete) }
    }
}

@Composable
fun Interested(interested: List<MemberData>, showAthlete: (Int) -> Unit) {
    Column(modifier = Modifier.padding(6.dp)) {
        // The name field is used here, where Likes uses athlete.
        interested.forEach { AthleteAvatar(it.athlete_id, it.name, onClick = showAthlete) }
    }
}

/**
 * Sport icon and title, the access level from R.array.visible and the equipment, if any.
 */
@Composable
fun SportLine(sport: Int, access: Int, equipmentName: String? = null) {
    val visible = stringArrayResource(R.array.visible)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(painterResource(Sports.getSportIcon(sport)), contentDescription = null, modifier = Modifier.size(20.dp))
        Text(Sports.getSportTitle(LocalContext.current, sport), style = MaterialTheme.typography.bodyMedium)
        // access indexes R.array.visible; an index outside the array shows an empty text.
        Text(visible.getOrElse(access) { "" }, style = MaterialTheme.typography.bodySmall)
        // Null and empty names both add nothing.
        if (!equipmentName.isNullOrEmpty()) Text(equipmentName, style = MaterialTheme.typography.bodySmall)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialTimeSelector(state: TimePickerState, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // onConfirm gets no arguments, so the caller reads the chosen hour and minute from state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.button_ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.button_cancel)) } },
        text = { TimePicker(state = state) }
    )
}

/**
 * onEdit and onDelete get the equipment_id. weight is in grams.
 */
@Composable
fun OneEquipment(equipment: EquipmentData, onEdit: (Int) -> Unit, onDelete: (Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(equipment.name, style = MaterialTheme.typography.titleMedium)
            // Weight in grams is divided by 1000f, so 1250 g is shown as 1.25 kg.
            Text(Sports.getSportTitle(LocalContext.current, equipment.sport) + ", " + equipment.weight / 1000f + " " + stringResource(R.string.point_kg_short),
                style = MaterialTheme.typography.bodySmall)
            // An empty description adds no line.
            if (equipment.description != "") Text(equipment.description, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = { onEdit(equipment.equipment_id) }) { Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.button_edit)) }
        IconButton(onClick = { onDelete(equipment.equipment_id) }) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.button_delete)) }
    }
}
