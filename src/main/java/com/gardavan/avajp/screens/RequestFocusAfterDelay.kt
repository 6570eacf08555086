/*
 * Suspends 100 ms in the caller's coroutine, then requests focus.
 */
package com.gardavan.avajp.screens

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

suspend fun requestFocusAfterDelay(focusRequester: FocusRequester) {
    delay(100)
    focusRequester.requestFocus()
}
