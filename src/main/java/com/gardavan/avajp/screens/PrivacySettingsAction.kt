/*
 * Wraps a lambda as a function object; invoking it calls the lambda.
 */
package com.gardavan.avajp.screens

internal class PrivacySettingsAction (
    private val privacySettings: () -> Unit
) : () -> Unit {
    override fun invoke() = privacySettings()
}
