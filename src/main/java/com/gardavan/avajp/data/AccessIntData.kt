/*
 * Immutable value holder that groups three integers: access, icon and text.
 */
package com.gardavan.avajp.data

data class AccessIntData (
    val access: Int,
    val icon: Int,
    val text: Int
)
