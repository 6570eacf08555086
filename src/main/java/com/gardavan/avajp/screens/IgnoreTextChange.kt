/*
 * Singleton one-argument callback that discards every string it receives.
 */
package com.gardavan.avajp.screens

import kotlin.jvm.internal.Lambda

object IgnoreTextChange : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(text: String) {
    }
}
