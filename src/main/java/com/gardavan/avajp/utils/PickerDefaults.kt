package com.gardavan.avajp.utils

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

// Row height in dp of the pickers: their 106 dp box shows three rows, the third cut by 2 dp, so
// scrolling can bring the last item to the middle row.
const val ITEM_HEIGHT = 36

// Text size in sp of the picker rows.
const val TEXT_SIZE_SP = 20

/**
 * Start value and year range of RotationDatePicker.
 * @param month 0 is January, as in Calendar.MONTH
 */
data class DefaultDate(
    val year: Int, val month: Int, val day: Int, val startYear: Int, val stopYear: Int
)

/**
 * Start value of RotationTimePicker.
 */
data class DefaultTime(
    val hours: Int, val minutes: Int, val seconds: Int
)

/**
 * The middle row, the one a picker reports, gets the primary colour and the others grey. index is
 * the row's position in the picker's list.
 */
@Composable
fun getTextColor(newFirstVisibleItemIndex: State<Int>, index: Int, selectedItemIndex: MutableIntState): Color =
    if (index == newFirstVisibleItemIndex.value + 1) MaterialTheme.colorScheme.primary
    else Color.Gray
