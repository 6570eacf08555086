/*
 * A click handler that only sets the shared dialog flag to true; it never sets it back to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

/** Opens the alert dialog. */
internal class ShowItemOpenDialogClick(private val openAlertDialog: MutableState<Boolean>) :
                () -> Unit {
            override fun invoke() {
                openAlertDialog.value = true
            }
        }
