/*
 * Groups an access token, its expiry, user id and contact fields under snake_case names.
 */
package com.gardavan.avajp.data

data class VKAccessData (
    val access_token: String,
    val expires_in: Int,
    val user_id: Int,
    val email: String,
    val phone: String,
    val phone_access_key: String
)
