/*
 * Pairs an error code with a notification list, defaulting to zero and empty.
 */
package com.gardavan.avajp.data

data class NotificationsData(val error: Int = 0, val notifications: List<NotificationData> = listOf())
