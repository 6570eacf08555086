/*
 * Holds one comment's ids, author name, date and text; @Parcelize generates the Parcelable code,
 * so instances can be put into a Bundle or Intent.
 */
package com.gardavan.avajp.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CommentsData(
    val comment_id: Int = 0,
    val athlete_id: Int = 0,
    val athlete: String = "",
    val date: String = "",
    val activity_id: Int = 0,
    val text: String = ""
): Parcelable
