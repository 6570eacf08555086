/*
 * Shows the app version line and, below it, a row of three icon buttons, each launching a
 * caller-built Intent through the given Context. The caller owns the Intents, so this composable
 * only decides layout and which drawable goes with which Intent.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.R

@Composable
fun LazyItemScope.SettingsSocialLinksRow(
    version: String,
    context: Context,
    intentVK: Intent,
    intentTelegram: Intent,
    intentAvastr: Intent
) {
    // Padding on an empty Spacer applies 10.dp on every side, so it reserves 20.dp of height
    // between the items.
    Spacer(Modifier.padding(10.dp))
    // The version string is substituted into the version format resource. fillMaxWidth lets
    // TextAlign.Center center the text across the whole list width.
    Text(
        stringResource(R.string.version, version),
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center)

    Spacer(Modifier.padding(10.dp))
    // SpaceEvenly splits the free width into equal gaps before, between and after the three
    // buttons.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        // startActivity runs without a resolve check, so each Intent needs an activity that can
        // handle it. From a non-activity Context it also needs FLAG_ACTIVITY_NEW_TASK.
        IconButton(
            onClick = {
                context.startActivity(intentVK)
            }
        ) {
            Icon(
                painter = painterResource(R.drawable.icon_vk_simple),
                contentDescription = "Vk community",
            )
        }

        IconButton(
            onClick = {
                context.startActivity(intentTelegram)
            }
        ) {
            Icon(
                painter = painterResource(R.drawable.icon_tg_simple),
                contentDescription = "Telegram channel")
        }

        IconButton(
            onClick = {
                context.startActivity(intentAvastr)
            }
        ) {
            Icon(
                painter = painterResource(R.drawable.icon_city_simple),
                contentDescription = "AVAstr site")
        }
    }
}
