/*
 * Renders a table of splits: a header row, then one row per entry in data.points showing the
 * cumulative distance label, split time, speed and pace. The pace cell also draws a bar scaled
 * between data.min and data.max. Header and body cells use the same weights (.1, .2, .2, .4) so
 * that the columns line up. TableCell picks one of two cell layouts, depending on whether a
 * percent is passed.
 */
package com.gardavan.avajp.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.R

@Composable
fun DetailFragment(data: DetailFragmentData){
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The first character is upper-cased at runtime, so the string resource can stay lower
            // case.
            TableCell(text = stringResource(R.string.point_km_short).replaceFirstChar { it.uppercase() }, weight = .1f,
                style = MaterialTheme.typography.labelSmall)
            TableCell(text = stringResource(R.string.move_time), weight = .2f,
                style = MaterialTheme.typography.labelMedium)
            TableCell(text = stringResource(R.string.text_speed), weight = .2f,
                style = MaterialTheme.typography.labelMedium)
            TableCell(text = stringResource(R.string.text_pace), weight = .4f,
                style = MaterialTheme.typography.labelMedium)
        }
        HorizontalDivider(thickness = 1.dp)
        // Labels are 1-based, so the first point is split 1.
        data.points.forEachIndexed { index, point ->
            val i = index+1
            // Multiplies the speed by 3.6, then by 10, and truncates toward zero to one decimal:
            // distance 1000 and time 300 give 3.333 × 3.6 = 12.0.
            val speed = (point.distance/point.time*3.6*10f).toInt()/10f
            // Pace is 60 divided by the same speed, truncated the same way: a speed of 12.0 gives
            // 5.0.
            val pace = ((60/(point.distance/point.time*3.6))*10).toInt()/10f
            // The label is the cumulative split distance data.length/1000 × i. It is prefixed with
            // "<" when the point covers less than a full split length.
            val length = if (point.distance < data.length) "<"+(data.length/1000*(i)).toString() else (data.length/1000*(i)).toString()
            val max = data.max
            val min = data.min
            val value = point.time
            // Bar fill: 1 for the split with the minimum time, 0 for the maximum (all 1 when the
            // splits take the same time)
            val percentage = if (max == min) 1f else 1 - (value - min) / (max - min).toFloat()
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TableCell(text = length, weight = .1f)
                TableCell(text = timerFormatterUltraShort(point.time), weight = .2f)
                TableCell(text = speed.toString(), weight = .2f)
                // Only the pace column receives a percent, so only that column draws a bar.
                TableCell(text = pace.toString(), weight = .4f, percent = percentage)
            }

        }

        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Defined on RowScope so the cell can use Modifier.weight to share the row's width with its
 * siblings.
 */
@Composable
fun RowScope.TableCell(text: String,
                       weight: Float,
                       textAlign: TextAlign = TextAlign.Center,
                       percent: Float? = null,
                       style: TextStyle = MaterialTheme.typography.bodyMedium
                       ) {
    // The bar is the only weighted child in the inner Row. The text is measured first and the bar
    // takes all remaining width, so the 0.6 weight has no effect on its own. textAlign is not
    // applied in this branch.
    if (percent != null){

            Row(
                modifier = Modifier
                    .weight(weight)
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {


                // Progress is passed as a lambda. The empty drawStopIndicator hides the
                // end-of-track dot.
                LinearProgressIndicator(
                    progress = { percent },
                    modifier = Modifier
                        .weight(0.6f)
                        .padding(0.dp),
                    strokeCap = StrokeCap.Butt,
                    drawStopIndicator = {}
                )


                Text(
                    text = text,
                    modifier = Modifier.padding(start = 2.dp),
                    style = style
                )
            }
        }
        else {
            Text(
                text = text,
                modifier = Modifier
                    .weight(weight)
                    .padding(8.dp),
                textAlign = textAlign,
                style = style
            )
        }
    }
