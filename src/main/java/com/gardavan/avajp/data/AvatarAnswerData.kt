/*
 * Pairs an Int error code with a version that may be null and has no default.
 */
package com.gardavan.avajp.data

/**
 * Callers must always pass version, even as null, because it has no default.
 */
data class AvatarAnswerData (
    val error: Int = 0,
    val version: Int?
)
