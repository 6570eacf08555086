/*
 * Discards every string it receives, serving as a no-op text handler.
 */
package com.gardavan.avajp.screens

internal object EquipmentTextSink : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
