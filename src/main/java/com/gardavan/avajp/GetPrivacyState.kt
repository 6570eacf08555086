package com.gardavan.avajp

import com.gardavan.avajp.data.PrivacyData

/**
 * State of loading the privacy settings.
 */
data class GetPrivacyState(
    var isLoading: Boolean = false,
    var data: PrivacyData = PrivacyData(),
    var error: Int? = null,
    val endReached: Boolean = false,
)
