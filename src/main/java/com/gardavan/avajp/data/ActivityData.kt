/*
 * Holds one activity record. Every field has a default, so an instance can be built from any
 * subset of values. The fields photos, comments, comments_count, like_count and like are var, so
 * they can be changed on an existing instance.
 */
package com.gardavan.avajp.data

/**
 * members defaults to a list holding one MemberData() rather than to an empty list, and only
 * date_end and equipment_name accept null.
 */
data class ActivityData(
    val error: Int = 0,
    val activity_id: Int = 0,
    val title: String = "",
    val description: String = "",
    val distance: Float = 0F,
    val date_added: String = "0000-00-00 00:00:00",
    val date_start: String = "0000-00-00 00:00:00",
    val date_end: String? = "0000-00-00 00:00:00",
    val athlete: String = "",
    val athlete_id: Int = 0,
    val time: Int = 0,
    val climb: Int = 0,
    val decline: Int = 0,
    val speed: Double = 0.0,
    val max_speed: Double = 0.0,
    val type: Int = 0,
    val access: Int = 0,
    var photos: List<PhotoData> = listOf(),
    val sport: Int = 0,
    var comments_count: Int = 0,
    var comments: List<CommentsData> = listOf(),
    var like_count: Int = 0,
    val likes: List<LikesData> = listOf(),
    var like: Boolean = false,
    val attempts: List<ActivityAttemptData> = listOf(),
    val club_id: Int = 0,
    val equipment_id: Int = 0,
    val equipment_name: String? = "",
    val club_name: String = "",
    val member: Boolean = false,
    val members: List<MemberData> = listOf(MemberData()),
    val member_count: Int = 0
)
