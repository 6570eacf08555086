/*
 * Renders the body of a caption dialog: a centered title, a text field and a save button. The
 * field reads from and writes to the caller's MutableState, so the typed text outlives
 * recomposition and is what the button saves. The caller owns the FocusRequester and can move
 * focus into the field once it is composed. A press on the button passes the current caption to
 * saveCaption and then asks for the dialog to close.
 */
package com.gardavan.avajp.utils

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.R

@Composable
fun ColumnScope.CaptionDialogContent(
    caption: MutableState<String>,
    focusRequester: FocusRequester,
    saveCaption: (String) -> Unit,
    onDismissRequest: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.entry_caption),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .wrapContentSize(Alignment.Center),
            textAlign = TextAlign.Center
        )
        // Each keystroke replaces caption.value, which triggers recomposition with the new text;
        // sentence capitalization only hints to the soft keyboard and leaves typed text unchanged.
        OutlinedTextField(
            caption.value,
            { newText -> caption.value = newText },
            Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
            label = captionLabel,
            placeholder = captionPlaceholder,
            shape = RoundedCornerShape(18.dp),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
        )
        Button(
            onClick = {
                saveCaption(caption.value)
                onDismissRequest()
            },
            content = captionSaveText,
        )
    }
}
