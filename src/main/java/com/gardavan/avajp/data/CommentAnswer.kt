/*
 * Pairs an error code with a comment id; neither field has a default, so both must be given.
 */
package com.gardavan.avajp.data

data class CommentAnswer (
    val error: Int,
    val comment_id: Int
)
