/*
 * Defines the Room-mapped row of the track table, holding one track's timing, distance, speed and
 * elevation totals as a serializable value.
 */
package com.gardavan.avajp.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A null id leaves the key for Room to generate on insert; activityId is stored under the column
 * irecord_id.
 */
@Entity(tableName = "track")
data class TrackItem(
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null,
    var title: String = "",
    val description: String = "",
    val startTime: Long = 0,
    val endTime: Long = 0,
    val moveTime: Int = 0,
    val distance: Int = 0,
    val avgSpeed: Float = 0f,
    val maxSpeed: Float = 0f,
    val climb: Int = 0,
    val decline: Int = 0,
    val sport: Int = 0,
    val equipmentId: Int = 0,
    val visible: Int = 0,
    @ColumnInfo(name = "irecord_id")
    val activityId: Int = 0
) : Serializable
