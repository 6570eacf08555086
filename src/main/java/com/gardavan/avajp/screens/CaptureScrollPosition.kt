/*
 * Serves as a layout-coordinates callback that stores the laid-out node's Y position in root
 * coordinates, plus 100 pixels, into shared float state for later scrolling.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class CaptureScrollPosition(
    private val scrollToPosition :MutableFloatState
    ):
    (LayoutCoordinates) -> Unit{
    override fun invoke(layout: LayoutCoordinates) = run {
        // Получаем Y-координату Box, добавляя смещение в 100 пикселей
        scrollToPosition.floatValue = layout.positionInRoot().y + 100
    }
}
