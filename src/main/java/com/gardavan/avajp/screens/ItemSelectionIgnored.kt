package com.gardavan.avajp.screens

// The sport field is read-only, so typed text is ignored.
private object ItemSelectionIgnored : (String) -> Unit {

    /**
     * Empty body, so every text change is discarded with no effect.
     */
    override fun invoke(
        it: String,
    ) {
    }
}
