/*
 * Checks the app's uncaught-exception handler: given RuntimeException("boom"), it posts one crash
 * document to the log server under a daily index and then calls System.exit, which RefuseExit
 * turns into a SecurityException. The test then records one more crash itself. The update being
 * gone afterwards shows the handler had already counted the first crash, since only the second
 * reaches MAX_CRASHES.
 */
package com.cyrovia.micro.chat

import android.os.Build
import com.google.gson.JsonParser
import example.logs.LogServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {
    @Test
    fun crashIsRecordedForHotUpdateAndReportedToTheLogServer() {
        LogServer.start()
        val activity = launch()
        install(activity)
        val zone = TimeZone.getDefault()
        // A fixed zone of +05:30 makes the timestamp's offset predictable for the regex below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        System.setSecurityManager(RefuseExit())
        try {
            assertThrows(SecurityException::class.java) {
                Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
            }
            // The index is "test-app-client-" plus the current date as yyyy.MM.dd, formatted in
            // the same default zone the handler uses.
            val index = "test-app-client-" + SimpleDateFormat("yyyy.MM.dd").format(Date())
            val doc = JsonParser.parseString(LogServer.documents[index]!!.single()).asJsonObject
            assertEquals("boom", doc["error"].asString)
            assertTrue(doc["stackTrace"].asString.startsWith("java.lang.RuntimeException: boom\n\tat "))
            assertTrue(doc["@timestamp"].asString.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\+05:30")))
            assertEquals("com.cyrovia.micro.chat", doc["app_info"].asJsonObject["packageName"].asString)
            assertEquals(Build.MODEL, doc["device_model"].asString)
            assertEquals("Android " + Build.VERSION.RELEASE, doc["os_version"].asString)
        } finally {
            // Restored in finally so a failed assertion leaves neither exit refused nor the zone
            // changed for later tests.
            System.setSecurityManager(null)
            TimeZone.setDefault(zone)
        }
        HotUpdateManager.getInstance(activity).recordCrash()
        assertNull(HotUpdateManager.getInstance(activity).activeLibAppPath)
    }
}
