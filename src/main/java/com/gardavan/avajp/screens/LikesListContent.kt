/*
 * Fills a lazy list with one clickable avatar per like on the current activity, and each avatar's
 * click opens that athlete through showAthlete.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.utils.AthleteAvatar

// Контент списка лайков активности
internal class LikesListContent(
    private val activity: MutableState<ActivityData>,
    private val showAthlete: (Int) -> Unit,
    private val dirty: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The likes list is read once per invoke, so the item count and the per-index lookups
        // below use the same snapshot.
        val likes = activity.value.likes
        // Перебор всех лайков
        scope.items(likes.size, contentType = { null }) { index ->
            // Получение данных о лайке
            val liked = likes[index]
            // Keyed on showAthlete and the like, so recomposition reuses the same handler until
            // either one changes.
            val onClick = remember(showAthlete, liked) {
                AthleteClickAction(showAthlete, liked)
            }

            // Аватар спортсмена
            AthleteAvatar(
                athleteId = liked.athlete_id,
                athleteName = liked.athlete,
                onClick = onClick,
            )
        }
    }
}
