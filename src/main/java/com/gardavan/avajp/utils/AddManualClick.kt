/*
 * Wraps addManual in a new lambda that only calls it when invoked.
 */
package com.gardavan.avajp.utils

@Suppress("FunctionName")
internal fun AddManualClick(addManual: () -> Unit): () -> Unit {
    return { addManual() }
}
