package com.gardavan.avajp.screens

/** Ignores text changes of the visibility field. */
private object VisibleFieldIgnoreChange : (String) -> Unit {
	/**
	 * Typed text is dropped, and no state is updated here.
	 */
	override fun invoke(value: String) {
	}
}
