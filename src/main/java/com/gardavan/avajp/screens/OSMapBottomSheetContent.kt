/*
 * Renders the scrollable body of a map bottom sheet: a title, an elevation chart, and, when detail
 * points exist, a toggle that picks a fragment length and rebuilds the detail chart. The caller
 * passes in state holders and shares them with this code. pointsChart is only read here. The
 * toggle callback writes detailsFragmentLength and detailsChart, and it reads universalPoints to
 * do so. After each toggle selection, the sheet is asked to expand.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.robertlevonyan.compose.buttontogglegroup.RowToggleButtonGroup
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.ChartElevation
import com.gardavan.avajp.utils.DetailFragment
import com.gardavan.avajp.utils.DetailFragmentData
import com.gardavan.avajp.utils.DetailPointsData
import com.gardavan.avajp.utils.EleChart
import com.gardavan.avajp.utils.getDetailsCircles

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.OSMapBottomSheetContent(
    scrollState: ScrollState,
    bottomSheetState: SheetState,
    pointsChart: MutableState<ChartElevation>,
    detailsChart: MutableState<DetailFragmentData>,
    distance: Float?,
    detailsFragmentLength: MutableIntState,
    universalPoints: MutableState<List<List<DetailPointsData>>>,
){
    // Scrolling uses the caller's scrollState. navigationBarsPadding keeps the content above the
    // system navigation bar.
    Column(
        Modifier
            .navigationBarsPadding()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.text_elevations),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        // The elevation chart is composed only while the sheet is visible, so it leaves the
        // composition whenever the sheet is hidden.
        if (bottomSheetState.isVisible){
            EleChart(pointsChart.value,Modifier.padding(10.dp))
            Spacer(Modifier.height(30.dp))
        }
        // The whole detail section, including its coroutine scope and toggle group, exists only
        // while detailsChart holds at least one point.
        if (detailsChart.value.points.isNotEmpty()) {
            val coroutineScope = rememberCoroutineScope()
            Spacer(Modifier.height(20.dp))
            // These lengths are index-aligned with labels: button 0 gives 1000, button 1 gives
            // 5000 and button 2 gives 10000.
            val buttonRadio = arrayOf(1000, 5000, 10000)
            val item1 = " ${stringResource(R.string.point_km_short)}"
            val item5 = " ${stringResource(R.string.point_km_short)}"
            val item10 = " ${stringResource(R.string.point_km_short)}"
            // The button count follows the integer part of distance. For example, 8.4 gives one
            // label, 12.7 gives two, and 29.9 truncates to 29 and still gives two; 30.0 or more
            // gives three.
            val labels = when {
                (distance)?.toInt() in 11..29 -> arrayOf("1$item1", "5$item5")
                distance!! >= 30f -> arrayOf("1$item1", "5$item5", "10$item10")
                else -> arrayOf("1$item1")
            }
            Row(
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
                Box(
                    Modifier
                        .weight(0.5f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // labels.size sets how many buttons are shown, so only the matching leading
                    // entries of buttonRadio can ever be selected.
                    RowToggleButtonGroup(
                        Modifier.padding(5.dp),
                        labels.size,
                        0,
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.secondaryContainer,
                        MaterialTheme.colorScheme.onPrimary,
                        MaterialTheme.colorScheme.onSecondaryContainer,
                        buttonTexts = labels,
                        buttonHeight = 30.dp,
                    ) { index ->
                        detailsFragmentLength.intValue = buttonRadio[index]
                        // Only the first track in universalPoints is used to rebuild the chart. If
                        // the list is empty, the length is still stored but detailsChart keeps its
                        // previous value.
                        if (universalPoints.value.isNotEmpty()) {
                            detailsChart.value = getDetailsCircles(
                                pointsData = listOf(universalPoints.value[0]),
                                length = detailsFragmentLength.intValue
                            )
                        }
                        // expand is a suspending call, so it runs in the composition's coroutine
                        // scope after a 100 ms wait.
                        coroutineScope.launch {
                            delay(100)
                            bottomSheetState.expand()
                        }
                    }
                }
            }
            DetailFragment(detailsChart.value)
            // The 250 dp spacer adds scroll room below the detail fragment.
            Spacer(Modifier.height(250.dp))
        }
    }
}
