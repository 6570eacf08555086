/*
 * Groups a loading flag, a comment id that defaults to 0 and a nullable integer error.
 */
package com.gardavan.avajp

data class CommentDeleteState(
    var isLoading: Boolean = false,
    var commentId: Int = 0,
    var error: Int? = null
)
