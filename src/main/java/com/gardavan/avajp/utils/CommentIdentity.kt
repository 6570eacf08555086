/*
 * Maps each comment to itself, so its equality serves as the key.
 */
package com.gardavan.avajp.utils

import com.gardavan.avajp.data.CommentsData

object CommentIdentity : (CommentsData) -> Any {
    override fun invoke(it: CommentsData): Any = it
}
