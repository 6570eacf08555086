package com.gardavan.avajp.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.gardavan.avajp.R
import java.time.YearMonth
import java.util.Calendar
import java.util.Locale

/**
 * Display a picker that query the user to choose an exact day, a month or a year.
 *
 * @param onDismissRequest To call when the dialog is dismissed
 * @param defaultValue A DefaultDate object that will be used to get default time for the date, to know from witch year to witch year the date can be choose
 * @param setDate An action to do with the choose date
 *
 * @see DefaultDate
 */
@Composable
fun RotationDatePicker(
    label : String,
    defaultValue : DefaultDate,
    onDismissRequest : () -> Unit,
    setDate: (String) -> Unit
) {
    Dialog(
        onDismissRequest = { onDismissRequest() },
        content = { DatePickerUI(
                label = label,
                defaultDate = defaultValue,
                onDismissRequest = onDismissRequest,
                returnDate = setDate
            ) }
    )
}

/**
 * Display a picker that query the user to choose an exact hour, a minute or a second.
 *
 * @param onDismissRequest To call when the dialog is dismissed
 * @param defaultValue A DefaultTime object that will be used to get default time for the time
 * @param setTime An action to do with the choose time
 *
 * @see DefaultTime
 */
@Composable
fun RotationTimePicker(
    label: String,
    defaultValue : DefaultTime,
    onDismissRequest : () -> Unit,
    setTime:(String) -> Unit
) {
    Dialog(
        onDismissRequest = { onDismissRequest() },
        content = { TimePickerUI(
                label = label,
                defaultTime = defaultValue,
                onDismissRequest = onDismissRequest,
                returnTime = setTime
            ) }
    )
}

/**
 * UI for [RotationDatePicker]
 *
 * @param defaultDate A DefaultDateObject that allow to set default value, and some extra limite like from witch year to witch stop
 * @param onDismissRequest To call when the dialog is dismissed
 * @param returnDate To call with the final choose date
 *
 */
@Composable
fun DatePickerUI(
    label : String,
    defaultDate : DefaultDate,
    onDismissRequest: () -> Unit,
    returnDate: (String) -> Unit
) {
    //Should I add a onclick action on the card ?
    Card(shape = RoundedCornerShape(10.dp), content = {
        //The main component
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 5.dp,
                    vertical = 10.dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            //The title
            Text(
                text = label,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(30.dp))

            //To select the date we will use mutableIntState variables
            val yearState = remember { mutableIntStateOf(defaultDate.year) } //This set that default value is defaultDate.year
            // Months are 0-based here (0 is January), matching Calendar.MONTH and the +1 applied
            // before YearMonth.of and in the returned string.
            val monthState = remember { mutableIntStateOf(defaultDate.month) } //This set that default value is defaultDate.month
            val dayState = remember { mutableIntStateOf(defaultDate.day) } //This set that default value is defaultDate.day

            //We generate the section to select the date
            DateSelectionSection(
                selectedYear = yearState.intValue,
                selectedMonth = monthState.intValue, 
                defaultDate = defaultDate,
                onYearChosen = { yearState.intValue = it },
                onMonthChosen = { monthState.intValue = it },
                onDayChosen = { dayState.intValue = it }
            )


            Spacer(modifier = Modifier.height(30.dp))
            // The date string is day.month.year with no zero padding and the 0-based month shifted
            // up by one: day 5, month 2, year 2024 gives "5.3.2024".
            Button(
                onClick = {
                    returnDate("${dayState.intValue}.${monthState.intValue + 1}.${yearState.intValue}")
                    onDismissRequest()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 10.dp,
                        vertical = 0.dp
                    ),
                shape = RoundedCornerShape(5.dp)
            ) { Text("Valider") }
        }
    })
}

/**
 * UI for [RotationTimePicker]
 *
 * @param defaultTime A DefaultTime object that allow to set default value
 * @param onDismissRequest to call when the dialog is dismissed
 * @param returnTime To call with the final choose time
 *
 */
@Composable
fun TimePickerUI(
    label: String,
    defaultTime: DefaultTime,
    onDismissRequest : () -> Unit,
    returnTime: (String) -> Unit
) {

    Card(shape = RoundedCornerShape(10.dp), content = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 5.dp,
                    vertical = 10.dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = label,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(30.dp))

            //We will use mutableIntState variable to set date
            val hourState = remember { mutableIntStateOf(defaultTime.hours) } //This set the default hours to defaultTime.hours
            val minuteState = remember { mutableIntStateOf(defaultTime.minutes) } //This set the default minutes to defaultTime.minutes
            val secondState = remember { mutableIntStateOf(defaultTime.seconds) } //This set the default seconds to defaultTime.seconds

            //We generate the section where we will query user to set time
            TimeSelectionSection(
                selectedHour = hourState.intValue,
                selectedMinute = minuteState.intValue,
                selectedSeconds = secondState.intValue,
                onHourChosen = {hourState.intValue = it},
                onMinuteChosen = {minuteState.intValue = it},
                onSecondChosen = {secondState.intValue = it}
            )

            Spacer(modifier = Modifier.height(30.dp))

            // Fields are not zero padded: 9 h 5 min 0 s gives "9:5:0".
            Button(
                onClick = {
                    returnTime("${hourState.intValue}:${minuteState.intValue}:${secondState.intValue}")
                    onDismissRequest()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 10.dp,
                        vertical = 0.dp
                    ),
                shape = RoundedCornerShape(5.dp)
            ) { Text("Valider") }
        }
    })
}

@Composable
fun DateSelectionSection(
    selectedYear: Int,
    selectedMonth: Int,
    defaultDate: DefaultDate,
    onYearChosen: (Int) -> Unit,
    onMonthChosen: (Int) -> Unit,
    onDayChosen: (Int) -> Unit
) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        // YearMonth months run 1..12 while selectedMonth is 0-based, hence the +1. Example:
        // selectedMonth 1 in 2024 gives YearMonth.of(2024, 2) and 29 days. A month outside 0..11
        // makes YearMonth.of throw.
        val numberDays = YearMonth.of(selectedYear, (selectedMonth + 1))
            .lengthOfMonth()
        // getInstance starts from the current date and time; only MONTH is changed below.
        val cal = Calendar.getInstance()
        val monthRange = ArrayList<String>()
        // Calendar months are 0-based, so 0..11 covers January to December; names come in the
        // default locale's long form.
        for (month in 0..11) {
            cal.set(Calendar.MONTH, month)
            monthRange.add(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())!!)
        }
        val dayRange = (1..numberDays).map { it }

        // Each picker reports the value in its middle row. firstIndex day - 1 puts the previous
        // entry on top and the default day just below it, in the middle; day 1 gives 0, the
        // filler.
        FiniteItemsPicker(
            items = dayRange,
            firstIndex = defaultDate.day - 1,
            onItemSelected = onDayChosen
        )

        //Start near the middle of the endless list, with the month before the default one on top
        InfiniteItemsPicker(
            items = monthRange,
            firstIndex = Integer.MAX_VALUE / 2 - 4 + defaultDate.month,
            onItemSelected = onMonthChosen
        )

        // Inclusive on both ends, e.g. 2000..2030 gives 31 years; startYear above stopYear gives
        // an empty list.
        val yearRange = (defaultDate.startYear..defaultDate.stopYear).toList()
        // indexOf gives -1 when defaultDate.year lies outside startYear..stopYear. Otherwise the
        // default year sits second, under the year before it, as with days.
        FiniteItemsPicker(
            items = yearRange,
            firstIndex = yearRange.indexOf(defaultDate.year),
            onItemSelected = onYearChosen
        )
    }
}

@Composable
fun TimeSelectionSection(
    selectedHour: Int,
    selectedMinute: Int,
    selectedSeconds: Int,
    maxHours: Int = 23,
    onHourChosen: (Int) -> Unit,
    onMinuteChosen: (Int) -> Unit,
    onSecondChosen: (Int) -> Unit
) {

    Row (
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = stringResource(R.string.point_hours))
        Text(text = stringResource(R.string.point_minutes))
        Text(text = stringResource(R.string.point_seconds))
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Inclusive: the default maxHours of 23 gives 24 entries, 0 to 23.
        val hourRange = (0..maxHours).toList()
        // Shared by the minute and the second pickers.
        val minuteRange = (0..59).toList()

        // Since the hour range starts at 0, this index equals selectedHour; an hour above maxHours
        // gives -1.
        FiniteItemsPicker(
            items = hourRange,
            firstIndex = hourRange.indexOf(selectedHour),
            onItemSelected = onHourChosen
        )

        Text(":")

        FiniteItemsPicker(
            items = minuteRange,
            firstIndex = minuteRange.indexOf(selectedMinute),
            onItemSelected = onMinuteChosen
        )

        Text(":")

        FiniteItemsPicker(
            items = minuteRange,
            firstIndex = minuteRange.indexOf(selectedSeconds),
            onItemSelected = onSecondChosen
        )
    }
}

@Composable
fun InfiniteItemsPicker(
    items: List<String>,
    firstIndex: Int,
    onItemSelected: (index: Int) -> Unit,
) {
    // firstIndex is an absolute row, not a position in items. For the month picker, Int.MAX_VALUE
    // / 2 - 4 is 1073741819, which is 11 mod 12, so with default month 5 the top row is 1073741824
    // and shows month 4.
    val infiniteListState =
        rememberLazyListState(initialFirstVisibleItemIndex = firstIndex)
    val selectedItemIndex = remember { mutableIntStateOf(firstIndex) }
    val isScrollFinished = !infiniteListState.isScrollInProgress
    // Same pattern as in FiniteItemsPicker: runs at start and whenever scrolling starts or stops,
    // reports the item below the stored top row, then aligns the top row.
    LaunchedEffect(isScrollFinished) {
        onItemSelected((selectedItemIndex.intValue + 1) % items.size)
        infiniteListState.animateScrollToItem(infiniteListState.firstVisibleItemIndex)
    }

    val newFirstVisibleItemIndex = remember {
        derivedStateOf { infiniteListState.firstVisibleItemIndex }
    }

    Box(
        modifier = Modifier.height(106.dp),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            state = infiniteListState,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The list has Int.MAX_VALUE rows and row r shows items[r % items.size], so items must
            // not be empty or the modulo throws. A start near Int.MAX_VALUE / 2 leaves about a
            // billion rows in each direction.
            items(Int.MAX_VALUE) { item ->
                val index = item % items.size

                Text(
                    text = items[index],
                    style = TextStyle(
                        fontSize = TEXT_SIZE_SP.sp,
                        fontWeight = FontWeight.Bold,
                        color = getTextColor(
                            newFirstVisibleItemIndex = newFirstVisibleItemIndex,
                            index = item,
                            selectedItemIndex = selectedItemIndex
                        )
                    ),
                    modifier = Modifier
                        .requiredHeight(ITEM_HEIGHT.dp)
                        .padding(vertical = 0.dp)
                        .onGloballyPositioned {
                            if (newFirstVisibleItemIndex.value == item) {
                                selectedItemIndex.intValue =
                                    newFirstVisibleItemIndex.value
                            }
                        }
                        .clickable {
                            // The row above the tapped one is stored as the top row, so the tapped
                            // month is reported.
                            selectedItemIndex.intValue = item - 1
                        }
                )
            }
        }
    }
}

@Composable
fun FiniteItemsPicker(
    items: List<Int>,
    firstIndex: Int,
    onItemSelected: (index: Int) -> Unit,
) {
    //Empty entries before and after the items so the first and last ones can reach the middle
    val fakeItems = listOf(0) + items + listOf(0)
    // firstIndex indexes fakeItems, so fakeItems[firstIndex] is the top row and entry 0 is the
    // filler.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = firstIndex)
    val selectedItemIndex = remember { mutableIntStateOf(firstIndex) }
    // derivedStateOf makes readers recompose only when the first visible index changes, not on
    // every pixel of scroll offset.
    val newFirstVisibleItemIndex = remember {
        derivedStateOf { listState.firstVisibleItemIndex }
    }

    // Reading isScrollInProgress here recomposes the picker whenever scrolling starts or stops,
    // which changes the effect key below.
    val isScrollFinished = !listState.isScrollInProgress
    // Keyed on a Boolean, this effect runs on first composition and each time scrolling starts or
    // stops. Each run reports the item in the middle row, then scrolls so the first visible row
    // lines up with the top instead of staying part-way.
    LaunchedEffect(isScrollFinished) {
        onItemSelected(items[selectedItemIndex.intValue])
        listState.animateScrollToItem(listState.firstVisibleItemIndex)
    }

    // The fixed height bounds the LazyColumn; how many rows fit depends on ITEM_HEIGHT.
    Box(
        modifier = Modifier.height(106.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            state = listState,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            items(fakeItems.size) { index ->
                val item = fakeItems[index]
                Text(
                    text = if (index == 0 || index == fakeItems.lastIndex) "      " else item.toString(),
                    style = TextStyle(
                        fontSize = TEXT_SIZE_SP.sp,
                        fontWeight = FontWeight.Bold,
                        color = getTextColor(
                            newFirstVisibleItemIndex = newFirstVisibleItemIndex,
                            index = index,
                            selectedItemIndex = selectedItemIndex
                        )
                    ),
                    modifier = Modifier
                        .requiredHeight(ITEM_HEIGHT.dp)
                        .padding(vertical = 0.dp)
                        .onGloballyPositioned {
                            // This runs on every layout of each row; only the row whose index
                            // matches the first visible index writes, so after a scroll
                            // selectedItemIndex holds the top row's index into fakeItems, not its
                            // value.
                            if (newFirstVisibleItemIndex.value == index) {
                                selectedItemIndex.intValue =
                                    newFirstVisibleItemIndex.value
                            }
                        }
                        .clickable {
                            // A tap only stores the index; it reaches onItemSelected on the next
                            // change of scroll state.
                            selectedItemIndex.intValue = (index - 1).coerceIn(items.indices)
                        }
                )
            }
        }
    }
}
