/*
 * Menu item callback: closes the dropdown, then stores the gender code this instance was built
 * with.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SelectGender(
    private val expanded: MutableState<Boolean>,
    private val gender: MutableIntState,
    private val value: Int
) : () -> Unit
{
    override fun invoke() {
        expanded.value = false
        gender.intValue = value
    }
}
