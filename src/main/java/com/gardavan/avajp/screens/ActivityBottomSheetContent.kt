package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.MemberData

// Контент нижней панели активности: блок участия + список
@Composable
internal fun ColumnScope.ActivityBottomSheetContent(
    activity: MutableState<ActivityData>,
    showAthlete: (Int) -> Unit,
    dirty: Int,
    viewModel: MainViewModel,
) {
    // Строка с кнопкой участия
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Индикатор загрузки или текст участия
        if (viewModel.getChallengeState.value.isLoading) {
            // While a join or leave request is loading, a spinner replaces the membership text and
            // the button below is disabled.
            CircularProgressIndicator()
        } else {
            Text(
                text = stringResource(if (activity.value.member) R.string.you_member else R.string.you_not_member),
            )
        }

        // Кнопка запуска/выхода участия
        Button(
            onClick = {
                // Обработчик участия в конкурсе
                if (activity.value.member) {
                    // joinEvent toggles membership on the server; this makes a copy without the current user's id and reassigns
                    // the state, which switches both texts.
                    viewModel.joinEvent(activity.value.activity_id)
                    // Локально удаляем пользователя из списка участников
                    activity.value =
                        activity.value.copy(member = false, members = activity.value.members.filter { it.athlete_id != viewModel.mySettings.athleteId })
                } else {
                    // Appending the current user here can turn an empty members list non-empty,
                    // which makes the list below appear.
                    viewModel.joinEvent(activity.value.activity_id)
                    // Локально добавляем пользователя в список участников
                    activity.value =
                        activity.value.copy(member = true, members = activity.value.members + MemberData(viewModel.mySettings.athleteId, viewModel.mySettings.athleteName))
                }
            },
            // Блокировка во время загрузки
            enabled = !viewModel.getChallengeState.value.isLoading,
            content = {
                // Текст кнопки зависит от текущего состояния участия
                Text(text = stringResource(if (activity.value.member) R.string.member_leave else R.string.join_to_challenge))
            },
        )
    }

    // Список показывается, только если есть участники
    if (activity.value.members.isNotEmpty()) {
        // The content builder is rebuilt only when the activity or showAthlete object changes.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            content = remember(activity, showAthlete) { MembersColumnContent(activity, showAthlete, dirty) },
        )
    }
}
