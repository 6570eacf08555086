package com.gardavan.avajp.screens

import com.gardavan.avajp.data.FollowersData

// Key adapter for LazyListScope.items: maps an item index to the key of that item
private class ItemKeyFunction(
    private val key: (FollowersData) -> Any,
    private val items: List<FollowersData>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the captured items list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
