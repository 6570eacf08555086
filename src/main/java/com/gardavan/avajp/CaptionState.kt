/*
 * Bundles a mutable loading flag, a fixed end-reached flag and a nullable integer error.
 */
package com.gardavan.avajp

data class CaptionState(var isLoading: Boolean = false, val endReached: Boolean = false, var error:Int? = null)
