/*
 * Answer carrying an error code, link, activity_id and text, each defaulting to empty or zero.
 */
package com.gardavan.avajp.data

data class ActivityAddAnswerData (
    val error: Int = 0,
    val link: String = "",
    val activity_id: Int = 0,
    val text: String = ""
)
