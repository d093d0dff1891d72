/*
 * Drives EventManager against a Robolectric app, a real Room database and a MockWebServer,
 * checking what is uploaded and what stays stored. Each test starts from an empty table, inserts
 * rows through the DAO and waits for background effects by polling, bounded at about five seconds.
 */
package com.cysavan.hiarlog

import com.cysavan.hiarlog.db.EventDao
import com.cysavan.hiarlog.db.EventRoomDatabase
import com.cysavan.hiarlog.db.entity.EventEntity
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The database and RetrofitHelper are singletons kept across tests, so one server serves them
// all; the timer test sorts last, since nothing stops its timer.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class EventManagerTest {

    companion object {
        /**
         * A var so storedRowsStayWhenUploadFails can swap in a restarted server.
         */
        var server = MockWebServer()
        val ok = MockResponse().setBody("""{"code":200,"message":"ok"}""")
    }

    private lateinit var manager: EventManager

    // Room refuses the main thread, where the tests run.
    private fun <T> db(block: EventDao.() -> T) = runBlocking(Dispatchers.IO) {
        EventRoomDatabase.getDatabase(HiARLog.instance.context)!!.eventDao().block()
    }

    @Before
    fun setUp() {
        HiARLog.instance.init(RuntimeEnvironment.getApplication(), server.url("/").toString())
        manager = EventManager()
        // Deletes every row with create_time below Long.MAX_VALUE, so each test starts on an empty
        // table.
        db { deleteOutTimeEventData(Long.MAX_VALUE) }
    }

    private fun stored() = db { getLatestEventData(0) }.map { it.str_value }

    /**
     * daysOld shifts create_time back in seconds; 31 days is 2,678,400 seconds.
     */
    private fun store(tag: String, daysOld: Long = 0) = db {
        insert(EventEntity().apply {
            str_value = """{"tag":"$tag"}"""
            create_time -= daysOld * 24 * 3600
        })
    }

    /**
     * On timeout takeRequest returns null, so !! fails the test.
     */
    private fun uploaded() = server.takeRequest(5, SECONDS)!!.body.readUtf8()

    private fun waitFor(done: () -> Boolean) {
        repeat(250) { if (done()) return else Thread.sleep(20) }
        fail("timed out")
    }

    @Test
    fun purgeDropsRowsOver30Days() {
        store("old", 31)
        store("fresh")
        manager.deleteOutTimeEventData { }
        waitFor { stored() == listOf("""{"tag":"fresh"}""") }

        // The upload must carry the fresh row but not this stale one.
        store("old", 31)
        server.enqueue(ok)
        manager.checkDbData()
        val body = uploaded()
        assertTrue(body, body.contains("fresh") && !body.contains("old"))
    }

    @Test
    fun recordAnEvent() {
        server.enqueue(ok)
        manager.addEvent(mapOf("name" to "open", "count" to 3))
        val body = uploaded()
        // count was an Int 3 and must appear as 3, not 3.0.
        assertTrue(body, body.contains(""""log":{"name":"open","count":3}"""))
        waitFor { stored().isEmpty() }
    }

    @Test
    fun storedRowsStayWhenUploadFails() {
        store("kept")
        // Code 500 is a failed BaseResponse, so the row must stay.
        server.enqueue(MockResponse().setBody("""{"code":500,"message":"refused"}"""))
        manager.checkDbData()
        uploaded()
        waitFor { !manager.uploadTag }
        val port = server.port
        // Second failure: no server on the port, so the request itself fails.
        server.shutdown()
        manager.checkDbData()
        waitFor { !manager.uploadTag }
        // Same port, because RetrofitHelper built its base URL once from the first server.
        server = MockWebServer().apply { start(port) }
        assertEquals(listOf("""{"tag":"kept"}"""), stored())

        server.enqueue(ok)
        manager.checkDbData()
        // The stored JSON must return as the log object of the upload.
        assertTrue(uploaded().contains(""""log":{"tag":"kept"}"""))
        waitFor { stored().isEmpty() }
    }

    @Test
    fun timerUploadsAfterEachStartAlarm() {
        manager.setIntervalTime(200)
        manager.startAlarm()
        store("first")
        server.enqueue(ok)
        assertTrue(uploaded().contains("first"))

        // Restarting with a new interval must still upload rows added afterwards.
        manager.setIntervalTime(300)
        manager.startAlarm()
        store("second")
        server.enqueue(ok)
        assertTrue(uploaded().contains("second"))
    }
}
