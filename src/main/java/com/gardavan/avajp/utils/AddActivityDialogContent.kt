/*
 * Builds the body of an add-activity dialog: a centred title above three full-width text buttons,
 * each forwarding its click to one of the callbacks passed in. Nothing is drawn here; the returned
 * ColumnScope lambda does that once the caller runs it inside its own column.
 */
package com.gardavan.avajp.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
@Composable
internal fun AddActivityDialogContent(text: String, addFile:() -> Unit , addManual:() ->Unit, addPost:() ->Unit): @Composable ColumnScope.() -> Unit {

    // The remember calls below run in the caller's composition each time this lambda is invoked.
    return {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Filling the width and then wrapping to centre places the title in the middle of the
            // row, and TextAlign.Center also centres any wrapped lines.
            Text(
                text,
                modifier = Modifier.fillMaxWidth().padding(8.dp).wrapContentSize(Alignment.Center),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            // Keyed on addFile, so the wrapper is rebuilt only when a different callback instance
            // arrives, and recompositions reuse the same onClick.
            TextButton(
                onClick = remember(addFile) { AddFileClick(addFile) },
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                content = btnAddFileStr
            )
            TextButton(
                onClick = remember(addManual) { AddManualClick(addManual) },
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                content = btnAddManualStr
            )
            TextButton(
                onClick = remember(addPost) { AddPostClick(addPost) },
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                content = btnAddPostStr
            )
        }
    }

}
