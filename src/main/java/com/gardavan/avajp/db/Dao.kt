/*
 * Declares the Room queries for the track and photo tables: suspend writes, Flow reads that emit
 * again when the track table changes, and one blocking lookup.
 */
package com.gardavan.avajp.db

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.gardavan.avajp.data.PhotoItems
import com.gardavan.avajp.data.TrackItem
import kotlinx.coroutines.flow.Flow

@androidx.room.Dao
interface Dao {

    /**
     * REPLACE deletes any row with the same primary key and then inserts this one. The returned
     * Long is the SQLite row id of the new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrack(trackItem: TrackItem): Long

    @Insert
    suspend fun insertPhoto(photoItem: PhotoItems)

    @Delete
    suspend fun deletePhoto(photoItem: PhotoItems)

    /**
     * Stores the server activity id in irecord_id, which checkTrack reads back.
     */
    @Query("UPDATE track SET irecord_id=:activityId WHERE id = :id")
    suspend fun syncTrack(id: Int, activityId: Int)

    @Query("SELECT MAX(id) FROM track")
    fun lastTrack(): Flow<Long>

    @Query("SELECT irecord_id FROM track WHERE id = :id")
    fun checkTrack(id: Int): Int

    @Query("SELECT * FROM track WHERE id = :trackId ORDER BY id DESC")
    fun getTrack(trackId: Int): Flow<TrackItem>

    @Update(entity = TrackItem::class)
    suspend fun updateTrack(trackItem: TrackItem)

    @Query("SELECT * FROM track ORDER BY id DESC")
    fun getAllTracks(): Flow<List<TrackItem>>

    @Delete
    suspend fun deleteTrack(trackItem: TrackItem)


}
