/*
 * Handles a tap on one of the split lengths in circleValues. It rebuilds the split chart from
 * universalPoints at that length, opens the bottom sheet if it is only partly shown, and stores
 * the length. The stored length doubles as the guard against recomputing the same split.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.gardavan.avajp.utils.DetailFragmentData
import com.gardavan.avajp.utils.DetailPointsData
import com.gardavan.avajp.utils.getDetailsCircles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
class SplitLengthSelection(
    private val detailsFragmentLength: MutableIntState,
    private val circleValues: Array<Int>,
    private val detailsChart: MutableState<DetailFragmentData>,
    private val universalPoints: MutableState<List<List<DetailPointsData>>>,
    private val bottomSheetState: SheetState,
    private val scope: CoroutineScope
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        // Repeated taps on the current length do nothing; an index outside circleValues throws.
        if (detailsFragmentLength.intValue != circleValues[index]) {
            // The chart is replaced as a whole value rather than changed in place, so readers of
            // detailsChart see the new splits.
            detailsChart.value = getDetailsCircles(universalPoints.value, circleValues[index])

            // Expanding suspends, so it runs in scope; only a partially expanded sheet is opened.
            if (bottomSheetState.currentValue == SheetValue.PartiallyExpanded) scope.launch { bottomSheetState.expand() }
            // Recorded only after the chart is rebuilt.
            detailsFragmentLength.intValue = circleValues[index]
        }
    }
}
