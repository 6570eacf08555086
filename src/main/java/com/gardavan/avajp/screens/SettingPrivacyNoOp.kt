/*
 * Reusable callback that does nothing when invoked and returns Unit.
 */
package com.gardavan.avajp.screens

internal object SettingPrivacyNoOp : () -> Unit {
    override fun invoke() = Unit
}
