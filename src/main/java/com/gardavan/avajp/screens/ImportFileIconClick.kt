/*
 * Adapts a plain callback into a Function0 that just calls it.
 */
package com.gardavan.avajp.screens

class ImportFileIconClick(private val onClick: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onClick()
    }

}
