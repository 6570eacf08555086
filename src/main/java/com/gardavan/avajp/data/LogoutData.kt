/*
 * Wraps the single error code of a logout reply.
 */
package com.gardavan.avajp.data

data class LogoutData(val error: Int)
