/*
 * Groups month, year and total period statistics, a longest record, a years list and an error
 * code; every field has a default.
 */
package com.gardavan.avajp.data

data class FullStat (
    val error: Int = 0,

    val month: StatPeriodData = StatPeriodData(),
    val year: StatPeriodData = StatPeriodData(),
    val total: StatPeriodData= StatPeriodData(),
    val longest: LongestData = LongestData(),

    val years: List<Int> = listOf(),
)
