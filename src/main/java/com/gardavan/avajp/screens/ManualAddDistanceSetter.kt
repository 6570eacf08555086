/*
 * Distance input handler: empty text becomes "0" and text over six characters is ignored. Text
 * that is not a number keeps the old value, so "12.5" is stored but "12a" is not.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

fun distanceSetter(distance: MutableState<String>): (String) -> Unit {
    return { value ->
        if (value == "") {
            distance.value = "0"
        } else if (value.length <= 6) {
            distance.value = if (value.toDoubleOrNull() == null) distance.value else value
        }
    }
}
