/*
 * Holds the one Room database file for events and hands out its DAO.
 */
package com.cysavan.hiarlog.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.cysavan.hiarlog.db.entity.EventEntity

@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
abstract class EventRoomDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    companion object {
        private var INSTANCE: EventRoomDatabase? = null

        /**
         * Synchronized so concurrent callers build the database only once; a null context, as
         * before HiARLog.init, yields null instead of a database.
         */
        @Synchronized
        fun getDatabase(context: Context?): EventRoomDatabase? {
            context ?: return null
            return INSTANCE ?: Room.databaseBuilder(
                context.applicationContext, EventRoomDatabase::class.java, "hiarlog_event.db"
            ).build().also { INSTANCE = it }
        }
    }
}
