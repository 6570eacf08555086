/*
 * Wraps addPost in a new lambda that only calls it when invoked.
 */
package com.gardavan.avajp.utils

@Suppress("FunctionName")
internal fun AddPostClick(addPost: () -> Unit): () -> Unit {
    return { addPost() }
}
