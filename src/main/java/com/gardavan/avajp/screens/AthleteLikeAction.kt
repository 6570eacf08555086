package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.SettingsData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AthleteLikeAction(
    private val liked: MutableState<Boolean>,
    private val loadingLike: MutableState<Boolean>,
    private val item: ActivityData,
    private val athleteId: Int?,
    private val settings: State<SettingsData>,
    private val context: Context,
    private val itemLike: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Taps are ignored once liked or while loadingLike is set, so this path only likes and
        // never unlikes.
        if (!liked.value && !loadingLike.value) {
            // An athlete cannot like their own activity
            if (athleteId == null || item.athlete_id != athleteId) {
                // A null athleteId lets any activity pass the check above. The request runs on the
                // IO dispatcher, off the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    toggleLike(loadingLike, settings, item, context, itemLike, liked)
                }
            }
        }
    }
}
