/*
 * One stored event row, whose attributes live as JSON text in str_value.
 */
package com.cysavan.hiarlog.db.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity
class EventEntity {

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    /** 事件属性 JSON */
    var str_value: String? = null

    /** 创建时间, seconds since the epoch */
    var create_time: Long = System.currentTimeMillis() / 1000

    /**
     * Not a column, so it is kept in memory only.
     */
    @Ignore
    var log: Map<String, Any>? = null
}
