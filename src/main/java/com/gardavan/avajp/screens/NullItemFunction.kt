/*
 * A function that ignores its argument and always returns null.
 */
package com.gardavan.avajp.screens

object NullItemFunction : Function1<Any, Nothing?> {
    override operator fun invoke(it: Any): Nothing? = null
}
