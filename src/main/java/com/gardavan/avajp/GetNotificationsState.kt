package com.gardavan.avajp

import com.gardavan.avajp.data.NotoficationData

/**
 * State of the notifications list.
 */
data class GetNotificationsState(
    var isLoading: Boolean = false,
    var data: List<NotoficationData> = listOf(),
    var error: Int? = null,
    val endReached: Boolean = false,
)
