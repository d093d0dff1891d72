package com.cysavan.hiarlog

import com.cysavan.hiarlog.db.entity.EventEntity

/**
 * 上报的日志: the upload body.
 */
class LogBean(val type: Int, val data: List<EventEntity>?)
