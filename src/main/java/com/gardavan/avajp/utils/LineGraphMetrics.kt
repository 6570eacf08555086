package com.gardavan.avajp.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp

/**
 * Sizes, labels and point offsets that LineGraphHelper computes once per draw.
 */
internal data class LineGraphMetrics(
    val yAxisPadding: Dp,
    val gridHeight: Float,
    val gridWidth: Float,
    val yAxisStep: Float,
    val xAxisStep: Float,
    val columnHeightPerValue: Float,
    val columnCount: Int,
    val yAxisData: List<Number>,
    val xAxisLabels: List<String>,
    val yAxisLabels: List<String>,
    val offsetList: List<Offset>,
    val pointMultiplier: Float,
) {
    // Number of points the line joins.
    val maxPointsSize: Int get() = offsetList.size
}
