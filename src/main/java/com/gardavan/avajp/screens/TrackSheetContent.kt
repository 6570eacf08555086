/*
 * Builds the scrollable body of a bottom sheet for one recorded track: title, date and sport, two
 * rows of summary figures, optional photo thumbnails, description, an elevation chart and a
 * per-segment detail table. TrackSheetContent is itself a composable function of ColumnScope, so
 * an instance can be passed anywhere such sheet content is expected. All data arrives through
 * state holders owned by the caller, and reading their values here makes the sheet recompose when
 * they change. Changes flow back in two ways: the chart distance is written during composition,
 * and the segment toggle hands the length counter, the detail state, universalPoints, the sheet
 * state and a local coroutine scope to SplitLengthSelection.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.robertlevonyan.compose.buttontogglegroup.RowToggleButtonGroup
import com.gardavan.avajp.R
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.utils.ChartElevation
import com.gardavan.avajp.utils.DetailFragment
import com.gardavan.avajp.utils.DetailFragmentData
import com.gardavan.avajp.utils.DetailPointsData
import com.gardavan.avajp.utils.EleChart
import com.gardavan.avajp.utils.ParameterCell
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.dateLongFormatter
import com.gardavan.avajp.utils.distanceFormatter
import com.gardavan.avajp.utils.distancePoint
import com.gardavan.avajp.utils.timerFormatterUltraShort

/**
 * Класс-обработчик для генерации контента нижнего шторки с информацией об одной треке
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class TrackSheetContent(
    private val scrollState: ScrollState,
    private val trackInfo: State<TrackItem>,
    private val selectImageUris: MutableState<List<Uri>>,
    private val pointsChart: MutableState<ChartElevation>,
    private val detailsChart: MutableState<DetailFragmentData>,
    private val context: Context,
    private val detailsFragmentLength: MutableIntState,
    private val universalPoints: MutableState<List<List<DetailPointsData>>>,
    private val bottomSheetState: SheetState
): @Composable (ColumnScope) -> Unit {

    /**
     * Every figure is read through trackInfo.value or another state holder at composition time, so
     * replacing the track, the photo list or either chart object recomposes the affected parts of
     * the sheet.
     */
    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        // The scroll position lives in the caller's scrollState rather than being created here, so
        // it outlives recompositions of this content.
        Column(
            modifier = androidx.compose.ui.Modifier
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            // Название трека
            Text(
                text = trackInfo.value.title,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
            // Дата тренировки и спорт. тип
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                // The start time is turned into a long date by dateLongFormatter, using the
                // context passed into the class.
                Text(
                    text = dateLongFormatter(context, trackInfo.value.startTime),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall
                )
                // The sport title is looked up from the track's sport value with the same context.
                Text(
                    text = Sports.getSportTitle(context, trackInfo.value.sport),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            // Основные параметры
            Row(
                modifier = Modifier
                    .padding(top = 15.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                // The number and its unit are both derived from the same float distance, so they
                // cannot disagree; distancePoint yields a string resource id, which stringResource
                // resolves here.
                ParameterCell(
                    stringResource(R.string.distance),
                    distanceFormatter(trackInfo.value.distance.toFloat()),
                    stringResource(distancePoint(trackInfo.value.distance.toFloat()))
                )
                // Moving time is given an empty unit, so this cell shows only the formatted timer
                // text.
                ParameterCell(
                    stringResource(R.string.time),
                    timerFormatterUltraShort(trackInfo.value.moveTime),
                    ""
                )
                // Average speed is printed through a string template as its raw value, with no
                // rounding in this code, followed by the point_kmph unit resource.
                ParameterCell(
                    stringResource(R.string.avg_speed),
                    "${trackInfo.value.avgSpeed}",
                    stringResource(R.string.point_kmph)
                )
            }
            // The second figures row holds climb, decline and maximum speed, spread evenly across
            // the width, whereas the row above is start-aligned.
            Row(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                // Climb and decline are shown as raw values with the short metre unit resource.
                ParameterCell(
                    stringResource(R.string.climb),
                    "${trackInfo.value.climb}",
                    stringResource(R.string.point_meter_short)
                )
                ParameterCell(
                    stringResource(R.string.decline),
                    "${trackInfo.value.decline}",
                    stringResource(R.string.point_meter_short)
                )
                // Maximum speed follows the same raw-value pattern as average speed.
                ParameterCell(
                    stringResource(R.string.max_speed),
                    "${trackInfo.value.maxSpeed}",
                    stringResource(R.string.point_kmph)
                )
            }
            // Эскизы фотограии, если них есть
            if (selectImageUris.value.isNotEmpty()) {
                // Thumbnails appear only when at least one uri is selected; with an empty list,
                // both this spacer and the row are left out.
                Spacer(Modifier.height(10.dp))
                // The item builder is remembered against the state holder, not the list, so one
                // builder is kept for as long as the holder is the same; the current list is read
                // inside the builder when the row builds its items.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    content = remember(selectImageUris) { ImageThumbnails(selectImageUris) }
                )
            }
            // Описание треки
            Text(
                text = trackInfo.value.description,
                modifier = Modifier.padding(10.dp)
            )
            // График высоты
            pointsChart.value.distance = trackInfo.value.distance.toFloat() / 1000
            // The distance was copied into the chart in kilometres just above (12500 m becomes
            // 12.5) before this check, so it is set even when no chart is drawn. With no points,
            // both the title and the chart are skipped.
            if (pointsChart.value.points.isNotEmpty()) {
                Text(
                    stringResource(R.string.text_elevations),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                // EleChart draws the current chart object, including the distance field written
                // above.
                EleChart(pointsChart.value, Modifier.padding(10.dp))
            }


            // Детализация по отрезкам 1, 5 или 10 км в зависимости от длины трека
            if (detailsChart.value.points.isNotEmpty()) {
                // The scope belongs to this branch of the composition and is cancelled when the
                // detail section leaves it. It is passed to the click handler together with
                // bottomSheetState.
                val coroutineScope = rememberCoroutineScope()

                Spacer(Modifier.height(20.dp))
                // Segment lengths are in metres and pair with the labels by position: label 0 is
                // 1000, label 1 is 5000 and label 2 is 10000. All three values are passed on,
                // however many buttons are shown.
                val circlesDist = arrayOf(1000, 5000, 10000)
                // The track distance decides how many buttons exist: 25000 m falls in
                // 11000..<30000 and gets 1 and 5 km, 30000 m or more adds 10 km, and anything else
                // keeps only 1 km.
                val circlesLabels = if (trackInfo.value.distance in 11000..<30000) {
                    arrayOf(
                        "1 ${stringResource(R.string.point_km_short)}",
                        "5 ${stringResource(R.string.point_km_short)}"
                    )
                } else if (trackInfo.value.distance >= 30000) {
                    arrayOf(
                        "1 ${stringResource(R.string.point_km_short)}",
                        "5 ${stringResource(R.string.point_km_short)}",
                        "10 ${stringResource(R.string.point_km_short)}"
                    )
                } else {
                    // Tracks under 11000 m, including those from 10000 to 10999 m, are offered
                    // only the 1 km split.
                    arrayOf(
                        "1 ${stringResource(R.string.point_km_short)}"
                    )
                }

                // The heading and the toggle group each take half the row through equal weights of
                // 0.5.
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(R.string.text_circles_detail),
                        modifier = Modifier
                            .weight(0.5f)
                            .padding(bottom = 10.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Box(modifier = Modifier.weight(0.5f)) {
                        // The button count follows the label array, so it can never exceed the
                        // three entries in circlesDist. A primarySelection of 0 starts the
                        // highlight on the first, 1 km button.
                        RowToggleButtonGroup(
                            modifier = Modifier.padding(5.dp),
                            buttonCount = circlesLabels.size,
                            primarySelection = 0,
                            selectedColor = MaterialTheme.colorScheme.primary,
                            unselectedColor = MaterialTheme.colorScheme.secondaryContainer,
                            selectedContentColor = MaterialTheme.colorScheme.onPrimary,
                            unselectedContentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                            buttonTexts = circlesLabels,
                            buttonHeight = 30.dp,
                            onButtonClick = SplitLengthSelection(
                                detailsFragmentLength = detailsFragmentLength,
                                circleValues = circlesDist,
                                detailsChart = detailsChart,
                                universalPoints = universalPoints,
                                bottomSheetState = bottomSheetState,
                                scope = coroutineScope
                            )
                        )
                    }
                }
                // The table is drawn from detailsChart.value, the same state handed to the click
                // handler, so replacing that value recomposes the table.
                DetailFragment(detailsChart.value)
                // A fixed 150 dp gap closes the scrolling column after the detail table.
                Spacer(Modifier.height(150.dp))
            }
        }
    }


}

// Thumbnail row content: one image per selected uri, read from the state when the row is built.
private fun ImageThumbnails(selectImageUris: MutableState<List<Uri>>): LazyListScope.() -> Unit = {
    val items = selectImageUris.value
    items(items.size, null, TrackItemContentTypeOf(TrackItemNoContentType, items), TrackItemImage(items))
}
