/*
 * Text-change callback that ignores every input and changes no state.
 */
package com.gardavan.avajp.screens

internal object NoOpTextChange : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
