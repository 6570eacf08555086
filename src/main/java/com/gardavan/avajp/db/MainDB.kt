package com.gardavan.avajp.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.gardavan.avajp.data.PhotoItems
import com.gardavan.avajp.data.TrackItem

@Database(entities = [TrackItem::class, PhotoItems::class], version = 3, exportSchema = false)
abstract class MainDB: RoomDatabase() {

    abstract fun getDao(): Dao

    companion object{
        @Volatile
        private var instance: MainDB? = null

        fun getDataBase(context: Context): MainDB {
            // One instance per process, so every reader sees every write.
            // Only the 2→3 migration is registered, so Room throws when it opens a database at any
            // other older version.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, MainDB::class.java, "Tracks.db")
                    .addMigrations(MIGRATION_2_3)
                    .build().also { instance = it }
            }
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
