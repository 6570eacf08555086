/*
 * Renders one feed card for an ActivityData item: the title, the author's avatar and a date, then
 * blocks picked by item.type (a parameter row for types below 2, a club header with start and end
 * dates for types above 4, a map for type 0), followed by the description, photos and two buttons.
 * The card is a class that can be passed wherever a composable ColumnScope lambda is expected, and
 * small helper classes wrap the callbacks and the photo row as plain function objects. Clicks go
 * back to the caller only as ids, through showAthlete and showActivity. The like button shares the
 * liked, loadingLike and itemLike states with AthleteLikeAction and AthleteLikeContent, while the
 * settings state supplies the athlete id, the avatar version and the map request token.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.ActivityParameter
import com.gardavan.avajp.utils.AthleteAvatar
import com.gardavan.avajp.utils.SportLine
import com.gardavan.avajp.utils.dateStringFormatter
import com.gardavan.avajp.utils.timerFormatterShort

/**
 * The caller owns the three mutable states, so like changes made here are visible outside the
 * card. The currentSettings value is read on every composition, so a settings change is picked up
 * on the next recomposition.
 */
class DashCardContent(
    private val item: ActivityData,
    private val context: Context,
    private val currentSettings: State<SettingsData>,
    private val liked: MutableState<Boolean>,
    private val showAthlete: (Int) -> Unit,
    private val dirty: Int,
    private val showActivity: (Int) -> Unit,
    private val loadingLike: MutableState<Boolean>,
    private val itemLike: MutableIntState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.Companion
                .fillMaxWidth()
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            Text(
                text = item.title,
                style = MaterialTheme.typography.titleLarge,
            )
            Row(
                modifier = Modifier.Companion.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the signed-in athlete's own avatar gets the stored avatarVersion, and every
                // other avatar gets 0. For example, with athleteId 7 in settings, a card by
                // athlete 7 passes avatarVersion and a card by athlete 9 passes 0. The remember
                // keyed on showAthlete keeps the same click object across recompositions until the
                // callback changes.
                AthleteAvatar(
                    item.athlete_id, item.athlete, version = if (currentSettings.value.athleteId == item.athlete_id) currentSettings.value.avatarVersion else 0,
                    onClick = remember(showAthlete) { DashCardAvatarClick(showAthlete) },
                )
                // Types above 4 show date_added and all other types show date_start. For example,
                // type 5 shows date_added and type 1 shows date_start.
                Text(
                    text = dateStringFormatter(
                        context,
                        if (item.type > 4) item.date_added else item.date_start
                    ),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Types 0 and 1 get the distance, speed and time row plus the sport line. Types 2 to 4
            // show neither this block nor the club block below.
            if (item.type < 2) {
                Spacer(Modifier.Companion.height(8.dp))
                Row(
                    modifier = Modifier.Companion.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Distance and speed are shown with Kotlin's default number-to-string
                    // conversion, with no rounding applied here.
                    ActivityParameter(
                        resId = R.drawable.distance3,
                        param = item.distance.toString(),
                        unit = stringResource(R.string.point_km_short),
                    )
                    ActivityParameter(
                        resId = R.drawable.speed,
                        param = item.speed.toString(),
                        unit = stringResource(R.string.point_kmph),
                    )
                    // The time value is formatted by timerFormatterShort and carries its own
                    // units, so no unit string is passed.
                    ActivityParameter(
                        resId = R.drawable.time,
                        param = timerFormatterShort(item.time),
                        unit = "",
                    )

                }
                SportLine(item.sport, item.access)
            }
            if (item.type > 4) {
                // The label is taken from this array by item.type, so the array needs an entry at
                // that index. For example, type 6 needs at least seven entries, or the lookup
                // throws.
                val types = stringArrayResource(R.array.activity_types)
                Spacer(Modifier.Companion.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {

                    // The club picture path is built from club_id. For example, club 12 gives
                    // BASE_URL followed by img/clubs/12.jpg, clipped to a 32.dp circle.
                    AsyncImage(
                        model = RetrofitHelper.BASE_URL +
                            "img/clubs/${item.club_id}.jpg",
                        contentDescription = "Club",
                        modifier = Modifier.Companion
                            .size(32.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Companion.Crop,
                    )
                    Text(
                        text = types[item.type], modifier = Modifier.Companion.padding(
                            horizontal = 6.dp
                        )
                    )
                }
                Spacer(Modifier.Companion.height(4.dp))
                Row(
                    modifier = Modifier.Companion.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    ActivityParameter(
                        resId = R.drawable.distance3,
                        param = item.distance.toString(),
                        unit = stringResource(R.string.point_km_short),
                    )
                    // The start and end dates go into the parameter row with resId 0 and an empty
                    // unit.
                    ActivityParameter(
                        resId = 0,
                        param = dateStringFormatter(
                            context,
                            item.date_start
                        ),
                        unit = "",
                    )
                    ActivityParameter(
                        resId = 0,
                        param = dateStringFormatter(context, item.date_end!!),
                        unit = "",
                    )

                }
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                SportLine(item.sport, item.access)
            }

            // The description block is skipped only when the text is exactly empty. Otherwise each
            // "<br />" becomes a line break and the text is cut to three lines with an ellipsis.
            if (item.description != "") {
                Spacer(Modifier.Companion.height(6.dp))
                Text(
                    text = item.description.replace("<br />", "\n"),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodyMedium,
                )

            }
            Spacer(Modifier.Companion.height(6.dp))
            // Only type 0 requests a map. The settings token is sent as a "token" header, and the
            // activity id goes in the query string.
            if (item.type == 0) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .addHeader("token", currentSettings.value.token)
                        .data("${RetrofitHelper.BASE_URL}index.php?route=api/activity/mapimage&activity_id=${item.activity_id}")
                        .build(),
                    contentDescription = "map",
                    modifier = Modifier.Companion.fillMaxWidth(),
                    contentScale = ContentScale.Companion.Crop,
                    // Recolors the map image when the system is in dark theme
                    colorFilter = if (isSystemInDarkTheme()) {
                        // Compose applies this 4x5 matrix to each pixel. The four rows give red,
                        // green, blue and alpha, and the fifth column adds a constant offset.
                        ColorFilter.colorMatrix(
                            ColorMatrix(
                                floatArrayOf(
                                    1.1f, -0.8f, -4.2f, 2.4f, 200f,
                                    -2.9f, 2.3f, -1.8f, 1.3f, 220f,
                                    -2.7f, -2.2f, 2.1f, 1.9f, 195f,
                                    1.0f, 0f, 0f, 0f, 1f
                                )
                            )
                        )
                    } else {
                        null
                    }
                )
            }
            if (item.photos.isNotEmpty()) {
                Spacer(Modifier.Companion.height(6.dp))
                // A single photo is shown full width, while several photos go into a horizontally
                // scrolling row 150.dp tall. Both use the same URL pattern with the "s_" prefix on
                // the file name.
                if (item.photos.size == 1) {
                    AsyncImage(
                        model =
                            RetrofitHelper.BASE_URL + "img/photos/${item.athlete_id}/${item.activity_id}/s_${item.photos[0].name}",
                        contentDescription = "photo_${item.photos[0].photo_id}",
                        modifier = Modifier.Companion
                            .padding(6.dp)
                            .fillMaxWidth(),
                        contentScale = ContentScale.Companion.Crop,
                    )
                } else {
                    LazyRow(
                        modifier = Modifier.Companion
                            .fillMaxWidth()
                            .height(150.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        content = DashCardPhotoRow(item),
                    )
                }
            }
            // Each composition writes item.like into liked, so the like button's state is reset
            // from the item every time this card recomposes.
            liked.value = item.like

            Spacer(modifier = Modifier.Companion.height(15.dp))
            Row(
                modifier = Modifier.Companion.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Tapping anywhere on this button, including the comment count, opens the activity
                // by its id.
                Button(
                    onClick = DashCardOpenAction(showActivity, item),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                    ),
                    content = { DashCardOpenLabel(item) },
                )
                // The like action receives the current athlete id read now, plus the full settings
                // state, so both are available when it runs. The button's content draws from the
                // same loadingLike, liked and itemLike states that the action gets.
                Button(
                    onClick = AthleteLikeAction(
                        liked,
                        loadingLike,
                        item,
                        currentSettings.value.athleteId,
                        currentSettings,
                        context,
                        itemLike
                    ),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                    ),
                    content = { with(AthleteLikeContent(loadingLike, liked, itemLike)) { Content() } },
                )
            }
        }
    }
}

/**
 * The avatar passes the athlete's id on to showAthlete.
 */
class DashCardAvatarClick(private val showAthlete: (Int) -> Unit) : (Int) -> Unit {
    /**
     * Forwards the id it receives unchanged, so the avatar decides which athlete is opened.
     */
    override fun invoke(athleteId: Int) {
        showAthlete(athleteId)
    }
}

/**
 * Row of the activity's photo thumbnails, loaded from the athlete and activity folder.
 */
class DashCardPhotoRow(private val item: ActivityData) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Emits one image per photo in list order, using the same "s_"-prefixed path as the
        // single-photo case, with 6.dp padding and no fixed width.
        lazyRow.items(item.photos) { photo ->
            AsyncImage(
                model = RetrofitHelper.BASE_URL + "img/photos/${item.athlete_id}/${item.activity_id}/s_${photo.name}",
                contentDescription = "photo_${photo.photo_id}",
                modifier = Modifier.padding(6.dp),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Opens the activity of this card.
 */
class DashCardOpenAction(private val showActivity: (Int) -> Unit, private val item: ActivityData) : () -> Unit {
    override fun invoke() {
        // Reads activity_id from the item captured when the action was built, not at click time
        // from a newer item.
        showActivity(item.activity_id)
    }
}

/**
 * Comment icon with the activity's comment count.
 */
@Composable
fun DashCardOpenLabel(item: ActivityData) {
    // Button content runs in a RowScope, so the icon and the count below sit side by side.
    Icon(
        painterResource(R.drawable.commentsq),
        contentDescription = "comments",
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSecondaryContainer
    )
    // Shows the count as a plain number with 4.dp of space after the icon.
    Text(
        item.comments_count.toString(),
        modifier = Modifier.padding(start = 4.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        fontSize = 16.sp
    )
}
