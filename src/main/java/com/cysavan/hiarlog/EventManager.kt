/*
 * Buffers log events in a Room database and uploads them in batches. addEvent turns the attribute
 * map into JSON and inserts a row on an IO coroutine, then calls checkDbData. The Timer set up by
 * startAlarm also calls checkDbData. checkDbData uses the uploadTag flag so that only one query,
 * upload and delete cycle runs at a time: it loads rows against a thirty-day cutoff, posts them
 * through request, and deletes them once the server accepts them.
 */
package com.cysavan.hiarlog

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.cysavan.hiarlog.db.EventRoomDatabase
import com.cysavan.hiarlog.db.entity.EventEntity
import com.cysavan.hiarlog.http.BaseResponse
import com.cysavan.hiarlog.utils.AppUtil
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventManager : LifecycleOwner {

    private val mDbInstance = EventRoomDatabase.getDatabase(HiARLog.instance.context)
    private val mRegistry = LifecycleRegistry(this)
    /**
     * True while a cycle is in flight. It is cleared when no rows are found, when the upload
     * fails, or after deletion; if it stayed true, every later check would return at once.
     */
    internal var uploadTag = false
    internal var mUploadFailureCount = 0
    private var timer: Timer? = null

    fun addEvent(
        attributes: Map<String, Any>,
    ) {
        AppUtil.printLog("addEvent")
        eventInsert(
            EventEntity().apply {
                str_value = AppUtil.mapToJsonString(attributes)
            },
            isSuccess = {
                checkDbData()
            }
        )
    }

    fun startAlarm() {
        // Nothing is scheduled while HiARLog has no context.
        val context = HiARLog.instance.context ?: return
        AppUtil.printLog("startAlarm")
        // Cancelling the old Timer first keeps repeated calls from stacking schedules. The first
        // check runs after 1 s, then every mIntervalTime ms, which defaults to 120000.
        timer?.cancel()
        timer = null
        timer = Timer()
        timer?.schedule(mTimerTask, 1000L, mIntervalTime)
    }

    /**
     * A getter, so every access builds a new TimerTask; a TimerTask cannot be scheduled twice, so
     * each startAlarm needs a fresh one.
     */
    private val mTimerTask get() = object : TimerTask() {
        override fun run() {
            AppUtil.printLog("Timer Check DB")
            checkDbData()
        }
    }

    private fun eventInsert(eventEntity: EventEntity, isSuccess: ((Boolean) -> Unit)) {
        AppUtil.printLog("eventInsert")
        // The callback always reports true and runs on an IO thread, so checkDbData can be entered
        // from several threads.
        CoroutineScope(Dispatchers.IO).launch {
            mDbInstance?.eventDao()?.insert(eventEntity)
            isSuccess.invoke(true)
        }
    }

    /**
     * The lock makes the test and set of uploadTag atomic between the timer thread and the insert
     * coroutines; the launched coroutine runs outside the lock.
     */
    @Synchronized
    fun checkDbData() {
        AppUtil.printLog("checkDbData")
        // uploadTag为true表示正在进行db数据查询，上报(操作),false状态则允许进行db数据查询，上报(操作)
        if (uploadTag) return
        AppUtil.printLog("checkDbData doing")
        uploadTag = true
        CoroutineScope(Dispatchers.IO).launch {
            // The cutoff is in epoch seconds. For example, 1700000000 minus 2592000 (thirty days)
            // gives 1697408000.
            val outTime = System.currentTimeMillis() / 1000 - DATA_CREATE_MAX_OUT_TIME
            //查询日志
            val checkData = mDbInstance?.eventDao()?.getLatestEventData(outTime)
            AppUtil.printLog("checkData:$checkData")
            if (checkData.isNullOrEmpty()) {
                uploadTag = false
            } else {
                val eventLists = arrayListOf<EventEntity>()
                checkData.forEach {
                    // Each row's JSON string is parsed back into the log map before upload, so the
                    // request carries the attributes as a map.
                    it.log = AppUtil.getMapForJson(it.str_value)
                    eventLists.add(it)
                }
                uploadEventData(eventLists, isSuccess = { isSuc ->
                    if (isSuc) {
                        // Only the rows that were just uploaded are deleted. On failure they stay
                        // stored and are retried on the next cycle.
                        eventDelete(event = eventLists, isSuccess = { isDeleteSuc ->
                            if (isDeleteSuc) {
                                uploadTag = false
                            }
                        })
                    } else {
                        uploadTag = false
                    }
                })
            }
        }
    }

    private fun uploadEventData(event: List<EventEntity>?, isSuccess: ((Boolean) -> Unit)) {
        AppUtil.printLog("uploadEventData")
        request(
            {
                RetrofitHelper.instance.postData(LogBean(0, event))
            },
            {
                isSuccess.invoke(true)
            },
            {
                isSuccess.invoke(false)
            }
        )
    }

    internal fun eventDelete(event: ArrayList<EventEntity>, isSuccess: ((Boolean) -> Unit)) {
        AppUtil.printLog("deleteEvent")
        CoroutineScope(Dispatchers.IO).launch {
            mDbInstance?.eventDao()?.delete(event)
            isSuccess.invoke(true)
        }
    }

    /**
     * 清除过期日志
     */
    fun deleteOutTimeEventData(isSuccess: ((Boolean) -> Unit)) {
        AppUtil.printLog("deleteOutTimeEventData")
        CoroutineScope(Dispatchers.IO).launch {
            //日志删除条件
            val outTime = System.currentTimeMillis() / 1000 - DATA_CREATE_MAX_OUT_TIME
            mDbInstance?.eventDao()?.deleteOutTimeEventData(outTime)
            isSuccess.invoke(true)
        }
    }

    private var mIntervalTime = MIN_TIME_INTERVAL
    /**
     * mIntervalTime is read only when startAlarm schedules the timer, so a new value takes effect
     * on the next startAlarm call.
     */
    fun setIntervalTime(time: Long) {
        mIntervalTime = time
    }

    override fun getLifecycle(): Lifecycle {
        return mRegistry
    }

    companion object {
        /**
         * 默认上报时间间隔 2分钟
         */
        const val MIN_TIME_INTERVAL = 1000L * 60 * 2

        /**
         * 日志存储有效期
         */
        private const val DATA_CREATE_MAX_OUT_TIME = 3600L * 24 * 30

    }

    /**
     * The block runs on IO. A response that passes isSuccess is rewrapped with code 200 and its
     * data. Any other response passes on its own code and message. Thrown errors become code -1,
     * with a fixed network message for timeouts and refused connections.
     */
    private fun <T> request(
        block: suspend () -> BaseResponse<T>, success: (BaseResponse<T>) -> Unit,
        error: (BaseResponse<T>) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                block()
            }.onSuccess {
                if (it.isSuccess()) {
                    success(
                        BaseResponse<T>(
                            200,
                            "成功",
                            data = it.data
                        )
                    )
                } else {
                    error(BaseResponse<T>(it.code, it.message ?: ""))
                }
            }.onFailure {
                it.printStackTrace()
                when (it) {
                    is SocketTimeoutException -> {
                        error(BaseResponse<T>(-1, "网络异常"))
                    }
                    is ConnectException -> {
                        error(BaseResponse<T>(-1, "网络异常"))
                    }
                    else -> {
                        error(BaseResponse<T>(-1, it.message ?: ""))
                    }
                }
            }
        }
    }
}
