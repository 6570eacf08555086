package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.Sports

/**
 * Content of the exposed dropdown box for the sport. Picking a sport reloads its equipment and
 * resets any equipment already chosen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("AssignedValueIsNeverRead", "SpellCheckingInspection", "COMPOSE_APPLIER_CALL_MISMATCH")
internal class SportDropdownField(
    private val context: Context,
    private val sport: MutableIntState,
    private val expandedSport: MutableState<Boolean>,
    private val viewModel: MainViewModel,
    private val equipmentName: MutableState<String>,
    private val equipmentId: MutableIntState
) : @Composable ((ExposedDropdownMenuBoxScope) -> Unit) {

    @Composable
    override fun invoke(scope: ExposedDropdownMenuBoxScope) {
        with(scope) {
            // The title is looked up from the current sport id on every recomposition, so it
            // follows menu selections.
            val text = Sports.getSportTitle(context, sport.intValue)

            // The field is read-only and discards edits, so the sport changes only through the
            // menu. menuAnchor ties the menu's position and toggling to this field.
            OutlinedTextField(
                readOnly = true,
                value = text,
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor(
                        type = MenuAnchorType.PrimaryEditable,
                        enabled = true
                    )
                    .fillMaxWidth(),
                shape = CircleShape,
                label = { Text(text = stringResource(R.string.edit_activity_sport)) },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(
                        expanded = expandedSport.value
                    )
                }
            )

            /**
             * ExposedDropdownMenu - это то же самое, что обычное DropdownMenu, но он зависит от
             * ExposedDropdownMenuBoxScope
             */
            ExposedDropdownMenu(
                // Параметр expanded управляет тем, отображается ли меню на экране или нет
                // Передаём туда значение переменной, чтобы меню отображалось или скрывалось автоматически
                expanded = expandedSport.value,
                // В onDismissRequest мы просто запрашиваем перерисовку с новым state (false), меню затем
                // автоматически скрывается, потому что
                // state выбора теперь false, мы передаем видимость переменной как
                // состояние развернуто ли меню
                onDismissRequest = {
                    expandedSport.value = false
                }
            ) {
                // Resolved here because stringResource is composable and cannot be called inside
                // the onClick lambda.
                val selectedEquipment = stringResource(R.string.equipment_no_selected)
                Sports.getSportListTitle(context).forEach {
                    // In onClick, the sport is set before getEquipments so the new id is loaded.
                    // The equipment name becomes the placeholder and its id becomes 0, so no
                    // equipment from the previous sport stays selected.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = it.title,
                                fontSize = 18.sp,
                            )
                        },
                        onClick = {
                            expandedSport.value = false
                            // Выбираем вид спорта, загружаем его снаряжение и сбрасываем выбранное снаряжение
                            sport.intValue = it.sportId
                            viewModel.getEquipments(sport.intValue)
                            equipmentName.value = selectedEquipment
                            equipmentId.intValue = 0
                        },
                        // Реализуем функцию leadingIcon: элемент для включения в начале текста
                        // выпадающего меню.
                        // Отображаем Icon если текущий id sport из выпадающего меню, является
                        // выбранным sport, иначе ничего
                        // не показываем. Так же в параметр leadingIcon могут принимать и другие
                        // Композейблы
                        leadingIcon = {
                            if (it.sportId == sport.intValue) {
                                // Only the item whose sportId matches the current sport gets the
                                // check mark, and its description is fixed text.
                                Icon(
                                    imageVector = Icons.Default.Done,
                                    contentDescription = "Selected",
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}
