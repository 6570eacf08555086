/*
 * Suspending wrapper that calls toggleScale on zoomState with targetScale and offset, so it must
 * run inside a coroutine.
 */
package com.gardavan.avajp.screens

import androidx.compose.ui.geometry.Offset
import net.engawapg.lib.zoomable.ZoomState
import net.engawapg.lib.zoomable.toggleScale

suspend fun PhotosToggleScale(
    zoomState: ZoomState,
    targetScale: Float,
    offset: Offset
){
    zoomState.toggleScale(
        targetScale,
        offset
    )
}
