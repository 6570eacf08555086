/*
 * Maps each list index to the content type of its Uri; an out-of-range index throws.
 */
package com.gardavan.avajp.screens

import android.net.Uri

class ShowItemContentTypeOf(private val contentType: (Uri) -> Any?, private val items: List<@JvmSuppressWildcards Uri>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
