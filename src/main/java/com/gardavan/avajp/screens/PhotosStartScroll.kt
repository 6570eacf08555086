/*
 * Launches a coroutine in scope that jumps the pager to startPhotoId and logs it; startPhotoId
 * must be non-null.
 */
package com.gardavan.avajp.screens

import android.util.Log
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun PhotosStartScroll(scope: CoroutineScope, pagerState: PagerState, startPhotoId: Int?){
    scope.launch {
        pagerState.scrollToPage(startPhotoId!!)
        Log.d("my", "Start photo: $startPhotoId")
    }
}
