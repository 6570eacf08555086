package com.gardavan.avajp

import com.gardavan.avajp.data.NotificationData

/**
 * State of the notifications list.
 */
data class GetNotificationsState(
    var isLoading: Boolean = false,
    var data: List<NotificationData> = listOf(),
    var error: Int? = null,
    val endReached: Boolean = false,
)
