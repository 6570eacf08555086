package com.gardavan.avajp.screens

/** Ignores text changes of the sport field. */
private object SportFieldIgnoreChange : (String) -> Unit {
	/**
	 * Typed text is dropped, and no state is updated here.
	 */
	override fun invoke(value: String) {
	}
}
