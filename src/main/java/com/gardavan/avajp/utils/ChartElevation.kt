package com.gardavan.avajp.utils

/**
 * Data of the elevation chart.
 * @param max highest elevation, the top of the y axis
 * @param min lowest elevation, the bottom of the y axis
 * @param distance length of the x axis in km
 * @param points elevations in track order
 */
data class ChartElevation(
    val max: Float, val min: Float, var distance: Float, val points: List<Number>
)
