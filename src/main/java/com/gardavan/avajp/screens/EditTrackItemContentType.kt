/*
 * Turns a content-type function for item values into one looked up by list index, by applying it
 * to items[index]; an index out of range throws.
 */
package com.gardavan.avajp.screens

class EditTrackItemContentType(
    private val contentType: (p1: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
