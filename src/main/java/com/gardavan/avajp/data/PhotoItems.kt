/*
 * Room entity linking a stored file to a track id; a null id lets Room generate one.
 */
package com.gardavan.avajp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class PhotoItems(
    @PrimaryKey(autoGenerate = true)
    val id: Int?,
    val file: String,
    val trackId: Int
)
