/*
 * Pairs an activity id with a distance, both defaulting to zero.
 */
package com.gardavan.avajp.data

data class LongestData(val activity_id: Int = 0,
                       val distance: Float = 0f)
