/*
 * Bundles a loading flag, stat data, a nullable error number and an end-reached flag.
 */
package com.gardavan.avajp

import com.gardavan.avajp.data.FullStat

data class StatState(
    var isLoading : Boolean = false,
    var data: FullStat = FullStat(),
    var error: Int? = null,
    val endReached : Boolean = false
)
