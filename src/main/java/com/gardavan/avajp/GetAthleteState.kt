/*
 * Groups loading, athlete data, end-reached and error state with a nullable list of integer
 * reasons that defaults to empty.
 */
package com.gardavan.avajp

import com.gardavan.avajp.data.AthleteData

data class GetAthleteState(
    var isLoading: Boolean = false,
    var data: AthleteData = AthleteData(),
    val endReached: Boolean = false,
    var error:Int? = null,
    val reasons:List<Int>? = listOf(),
                           )
