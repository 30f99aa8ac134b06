/*
 * Robolectric tests that drive the hot_update channel through send and check the shell args of the
 * next launch. An install points the engine at the copied library, and a missing source file is
 * refused with nothing changed. Two crashes with no launch between them roll the update back. Each
 * test starts from its own launched activity, and the top-level install helper is shared with
 * MyApplicationTest.
 */
package com.cyrovia.micro.chat

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotUpdateTest {
    private val activity = launch()
    private val channel = "com.cyrovia.micro.chat/hot_update"
    private val installed = File(activity.filesDir, "hot_update/libapp_2.so")

    @Test
    fun installedUpdateLoadsAtTheNextStart() {
        assertEquals("success: true", install(activity))
        assertEquals("success: 2", send(activity, channel, "getCurrentVersion"))
        // The test expects the second launch's only shell arg to name the copy in
        // files/hot_update.
        assertEquals(listOf("--aot-shared-library-name=${installed.path}"), launch().flutterEngine.shellArgs.toList())
        assertEquals("dart code", installed.readText())
    }

    @Test
    fun missingFileIsRefusedAndChangesNothing() {
        val reply = send(activity, channel, "installUpdate", mapOf("path" to "/no/such.so", "version" to "2"))
        assertTrue(reply, reply.startsWith("error: INSTALL_FAILED"))
        assertEquals("success: null", send(activity, channel, "getCurrentVersion"))
        assertEquals(emptyList<String>(), launch().flutterEngine.shellArgs.toList())
    }

    @Test
    fun twoCrashesWithoutASuccessfulStartRollBack() {
        val hotUpdateManager = HotUpdateManager.getInstance(activity)
        install(activity)
        hotUpdateManager.recordCrash()
        // This launch must reset the crash count, or the next crash would reach MAX_CRASHES; the
        // single shell arg afterwards shows that the update survived.
        launch()
        hotUpdateManager.recordCrash()
        assertEquals(1, launch().flutterEngine.shellArgs.size)

        // With no launch between them, these crashes count 1 and then 2, which deletes the file
        // and clears the stored version.
        hotUpdateManager.recordCrash()
        hotUpdateManager.recordCrash()
        assertEquals(emptyList<String>(), launch().flutterEngine.shellArgs.toList())
        assertFalse(installed.exists())
        assertEquals("success: null", send(activity, channel, "getCurrentVersion"))
    }
}

/** Installs version 2 of a library made in the cache, as Dart does after a download. */
fun install(activity: MainActivity): String {
    // The source is written anew on each call, so an install still works after a rollback has
    // deleted the copy.
    val lib = File(activity.cacheDir, "libapp.so").apply { writeText("dart code") }
    return send(activity, "com.cyrovia.micro.chat/hot_update", "installUpdate", mapOf("path" to lib.path, "version" to "2"))
}
