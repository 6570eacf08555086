/*
 * Bundles an error code, matched athletes and total_page, all defaulting empty or zero.
 */
package com.gardavan.avajp.data

data class SearchAthleteData(
    val error: Int = 0,
    val athletes: List<AthleteData> = emptyList(),
    val total_page: Int = 0
)
