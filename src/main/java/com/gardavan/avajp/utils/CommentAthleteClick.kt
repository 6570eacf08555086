/*
 * Wraps an athlete-id callback as a function object forwarding calls unchanged.
 */
package com.gardavan.avajp.utils

class CommentAthleteClick(private val showAthlete: (Int) -> Unit) : (Int) -> Unit {
    override fun invoke(id: Int) = showAthlete.invoke(id)
}
