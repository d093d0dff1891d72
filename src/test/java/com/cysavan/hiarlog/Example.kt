/*
 * Shows the calls an app makes: init with a server URL from the system property, set an interval,
 * start the timer, add events and purge old rows.
 */
package com.cysavan.hiarlog

import com.cysavan.hiarlog.db.EventRoomDatabase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's part: mvn -B test -Dtest=Example -Dserver=http://127.0.0.1:PORT/
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        HiARLog.instance.init(RuntimeEnvironment.getApplication(), System.getProperty("server"))
        val eventManager = EventManager()
        eventManager.setIntervalTime(3000)
        eventManager.startAlarm()
        eventManager.addEvent(mapOf("event" to "app_open", "launch" to 1))
        eventManager.addEvent(mapOf("event" to "click", "button" to "start", "x" to 0.5))
        eventManager.deleteOutTimeEventData { }
        // Gives the timer time to upload before counting rows.
        Thread.sleep(6000)
        val dao = EventRoomDatabase.getDatabase(HiARLog.instance.context)!!.eventDao()
        // Read on a new thread joined here, off the main test thread.
        Thread { println("events left in the database: " + dao.getLatestEventData(0).size) }.apply { start() }.join()
    }
}
