package com.gardavan.avajp.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.gardavan.avajp.data.PhotoItems
import com.gardavan.avajp.data.TrackItem

@Database(entities = [TrackItem::class, PhotoItems::class], version = 3)
abstract class MainDB: RoomDatabase() {

    abstract fun getDao(): Dao

    companion object{
        fun getDataBase(context: Context): MainDB {
            // Only the 2→3 migration is registered, so Room throws when it opens a database at any
            // other older version.
            return Room.databaseBuilder(context, MainDB::class.java, "Tracks.db")
                .addMigrations(MIGRATION_2_3)
                .build()
        }
    }
}



val MIGRATION_2_3:Migration = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // NOT NULL needs the DEFAULT so that existing rows get 0.
        database.execSQL("ALTER TABLE `track` ADD COLUMN `equipmentId` INTEGER NOT NULL DEFAULT 0;")
        // Rows whose title is empty or NULL keep their sport value.
        database.execSQL("UPDATE `track` SET sport=sport+1 WHERE title<>'';")
    }
}
