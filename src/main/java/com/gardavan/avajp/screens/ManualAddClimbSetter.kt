/*
 * Climb input handler: text over four characters is ignored, otherwise only its digits are kept,
 * so "12a" stores "12".
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

fun climbSetter(climb: MutableState<String>): (String) -> Unit {
    return { value ->
        if (value.length <= 4) climb.value = value.filter(Char::isDigit)
    }
}
