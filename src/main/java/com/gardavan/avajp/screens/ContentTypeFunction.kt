/*
 * Maps a list index to the content type of the item at that index; an index outside the list
 * throws.
 */
package com.gardavan.avajp.screens

import com.gardavan.avajp.data.FollowersData

internal class ContentTypeFunction(
    private val contentType: (FollowersData) -> Any?,
    private val items: List<FollowersData>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
