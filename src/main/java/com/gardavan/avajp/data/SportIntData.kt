package com.gardavan.avajp.data

/**
 * Unlike SportData, titleId is an integer, and an actionId is added beside iconId.
 */
data class SportIntData(val sportId: Int, val titleId: Int, val iconId: Int, val actionId: Int)
