/*
 * Robolectric tests of the channels that MainActivity registers: each call goes through send, its
 * reply string is compared, and the Android side effect is checked through Robolectric shadows.
 * The keep-alive test relies on playHost to create and destroy KeepAliveService, because
 * Robolectric only records start and stop requests. Every test gets its own freshly launched
 * activity from the field initializer.
 */
package com.cyrovia.micro.chat

import android.app.Service
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = launch()
    private val keepAlive = "com.cyrovia.micro.chat/keep_alive"

    @Test
    fun startRegistersEveryChannelAndUnknownMethodsAreNotImplemented() {
        for (channel in listOf("com.cyrovia.micro.chat/hot_update", "media_scanner", "keyboard_manager",
                "com.cyrovia.micro.chat/background", keepAlive)) {
            // A channel with no handler would reply "no reply", so this also proves that each
            // channel is registered.
            assertEquals(channel, "notImplemented", send(activity, channel, "unknown"))
        }
    }

    @Test
    fun refreshGalleryScansThePathOrAnswersTheException() {
        assertEquals("success: Success show image /sdcard/a.jpg in Gallery",
                send(activity, "media_scanner", "refreshGallery", mapOf("path" to "/sdcard/a.jpg")))
        assertEquals(setOf("/sdcard/a.jpg"), ShadowMediaScannerConnection.getSavedPaths())
        // Without a path the handler still answers success, with the exception's text as the
        // value, rather than an error.
        assertEquals("success: java.lang.NullPointerException", send(activity, "media_scanner", "refreshGallery"))
    }

    @Test
    fun closeKeyboardHidesTheSoftKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // launch set the activity's current focus, so the keyboard is shown for that view before
        // the call hides it.
        imm.showSoftInput(activity.currentFocus, 0)
        assertEquals("success: null", send(activity, "keyboard_manager", "closeKeyboard"))
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun moveTaskToBack() {
        assertEquals("success: null", send(activity, "com.cyrovia.micro.chat/background", "moveTaskToBack"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundUntilStopped() {
        val services = mutableMapOf<String, ServiceController<out Service>>()
        assertEquals("success: true", send(activity, keepAlive, "startService"))
        // playHost creates the service, and its onCreate sets running and calls startForeground
        // before isServiceRunning is asked.
        playHost(services)
        assertEquals("success: true", send(activity, keepAlive, "isServiceRunning"))
        // services holds exactly one controller here, for KeepAliveService, whose last foreground
        // notification carries the keep_alive_title string.
        val notification = shadowOf(services.values.single().get()).lastForegroundNotification
        assertEquals(activity.getString(R.string.keep_alive_title), shadowOf(notification).contentTitle)
        assertEquals("success: true", send(activity, keepAlive, "stopService"))
        // playHost destroys the stopped service, and onDestroy clears running.
        playHost(services)
        assertEquals("success: false", send(activity, keepAlive, "isServiceRunning"))
    }

    @Test
    fun batteryOptimizationScreensOpenOnlyWhileNotExemptAndWhereOneExists() {
        val powerManager = shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        val app = shadowOf(activity.application)
        assertEquals("success: false", send(activity, keepAlive, "isIgnoringBatteryOptimizations"))
        // While the app is not exempt, the request opens the system dialog with this package as a
        // package: URI.
        assertEquals("success: true", send(activity, keepAlive, "requestIgnoreBatteryOptimizations"))
        val request = app.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.cyrovia.micro.chat", request.dataString)

        powerManager.setIgnoringBatteryOptimizations(activity.packageName, true)
        assertEquals("success: true", send(activity, keepAlive, "isIgnoringBatteryOptimizations"))
        // Once the app is exempt, the request still answers true but starts no activity.
        assertEquals("success: true", send(activity, keepAlive, "requestIgnoreBatteryOptimizations"))
        assertNull(app.nextStartedActivity)

        assertEquals("success: true", send(activity, keepAlive, "openBatteryOptimizationSettings"))
        // From here startActivity throws when no activity resolves the intent, and none is
        // registered for the settings screen under Robolectric, so the handler answers false.
        app.checkActivities(true)
        assertEquals("success: false", send(activity, keepAlive, "openBatteryOptimizationSettings"))
    }

    @Test
    fun getManufacturerIsLowercased() {
        // Build.MANUFACTURER "Samsung" is expected back as "samsung".
        ShadowBuild.setManufacturer("Samsung")
        assertEquals("success: samsung", send(activity, keepAlive, "getManufacturer"))
    }
}
