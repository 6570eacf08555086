/*
 * Pairs an athlete id with a name, defaulting to zero and empty.
 */
package com.gardavan.avajp.data

data class MemberData(val athlete_id: Int = 0,
                      val name: String="")
