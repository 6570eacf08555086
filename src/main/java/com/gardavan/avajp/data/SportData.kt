/*
 * Pairs a sport id with a title string and an integer icon value.
 */
package com.gardavan.avajp.data

data class SportData(val sportId: Int, val title: String, val icon: Int)
