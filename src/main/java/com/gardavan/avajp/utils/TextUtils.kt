/*
 * Checks sign-in input after trimming surrounding whitespace: the email against Android's address
 * pattern, the password by a minimum length of eight.
 */
package com.gardavan.avajp.utils

import android.util.Patterns

fun validateEmail(emailValue: String): Boolean {
    val email = emailValue.trim()
    return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

fun validatePassword(passwordValue: String): Boolean {
    val password = passwordValue.trim()
    return password.isNotEmpty() && password.length >= 8
}
