package com.gardavan.avajp.screens

// The sport field is read-only, so typed text is ignored.
private object IgnoreSport : (String) -> Unit {
    override fun invoke(sport: String) {}
}
