/*
 * Room queries over stored events, selecting or purging by create_time, plus insert and delete.
 */
package com.cysavan.hiarlog.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.cysavan.hiarlog.db.entity.EventEntity

@Dao
interface EventDao {

    @Insert
    fun insert(entity: EventEntity)

    @Query("SELECT * FROM EventEntity WHERE create_time >= :outTime")
    fun getLatestEventData(outTime: Long): List<EventEntity>

    @Delete
    fun delete(rows: List<EventEntity>)

    /**
     * Strictly older than outTime, the complement of getLatestEventData, so a row at exactly
     * outTime survives.
     */
    @Query("DELETE FROM EventEntity WHERE create_time < :outTime")
    fun deleteOutTimeEventData(outTime: Long)
}
