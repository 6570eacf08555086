/*
 * Adapts an (index, item) key function to take only the index, looking the item up with
 * items[index].
 */
package com.gardavan.avajp.screens

import com.gardavan.avajp.data.PhotoData

class ItemsIndexedKeyLambda(private val key: (Int, PhotoData) -> Any, private val items: List<PhotoData>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
