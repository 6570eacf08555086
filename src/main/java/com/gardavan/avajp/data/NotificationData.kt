/*
 * Describes one notification; every field has a default, so it can be built without arguments.
 */
package com.gardavan.avajp.data

data class NotificationData( val notification_id: Int = 0,
                             val text: String = "",
                             val date_added: String = "0000-00-00 00:00:00",
                             val type: Int = 0,
                             val object_id: Int = 0,
                             val status: Boolean = false)
