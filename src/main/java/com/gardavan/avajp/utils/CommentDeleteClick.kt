/*
 * Wraps a comment-deletion callback as a function object that forwards each id.
 */
package com.gardavan.avajp.utils

class CommentDeleteClick(private val deleteComment: (Int) -> Unit) : (Int) -> Unit {
    override fun invoke(id: Int) = deleteComment.invoke(id)
}
