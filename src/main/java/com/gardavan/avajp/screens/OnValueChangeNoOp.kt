/*
 * A text-change callback that discards its input, for read-only fields.
 */
package com.gardavan.avajp.screens

object OnValueChangeNoOp : Function1<String, Unit> {

    override fun invoke(text: String) = Unit
}
