package com.gardavan.avajp.screens

// The field is read-only, so typed text is ignored.
internal object ImportFileNoOpTextChange: Function1<String, Unit> {

    /**
     * Every input, including an empty string, is discarded.
     */
    override fun invoke(p0: String) {}
}
