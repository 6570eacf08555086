/*
 * Wraps addFile in a new lambda that only calls it when invoked.
 */
package com.gardavan.avajp.utils

@Suppress("FunctionName")
internal fun AddFileClick(addFile: () -> Unit): () -> Unit {
    return { addFile() }
}
