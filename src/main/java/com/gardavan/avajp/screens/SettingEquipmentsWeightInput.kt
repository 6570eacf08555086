/*
 * Parses typed weight text into the grams state, and ignores input longer than six characters.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableIntState

class SettingEquipmentsWeightInput(private val weightG: MutableIntState) : (String) -> Unit {
    override fun invoke(newText: String) {
        // "12a" yields 12, "abc" leaves the value as it was, and empty text resets it to 0.
        if (newText.length in 1..6) {
            // Keep only the digits of the typed text
            val numericString = newText.filter { c -> c.isDigit() && !c.isWhitespace() };
            numericString.toIntOrNull()?.let { this.weightG.intValue = it }
        } else if (newText == "") weightG.intValue = 0
    }
}
