/*
 * Holds a login reply: an error code, optional text and time, and a required key.
 */
package com.gardavan.avajp.data

data class LoginData(val error: Int, val text: String?,
                     val api_key: String, val time: Int?)
