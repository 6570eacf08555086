/*
 * Paged loader contract: suspend next-page and refresh loads, plus reset.
 */
package com.gardavan.avajp.interfaces

interface Paginator<Key, Item> {
    suspend fun loadNextItems(athleteId: Int? = null)
    suspend fun refreshItems()
    fun reset()
}
