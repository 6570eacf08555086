/*
 * A callable that hides the members list by setting the shared showMembers flag to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class HideMembersAction(
    private val showMembers: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMembers.value = false
    }
}
