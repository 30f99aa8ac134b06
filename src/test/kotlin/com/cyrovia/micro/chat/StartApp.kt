/*
 * Runs the app under Robolectric from the command line. The calls property is a
 * semicolon-separated script: each entry sends a channel call and prints the reply, restarts the
 * activity, or throws an uncaught exception that ends the run through the crash handler. The
 * top-level helpers launch, send, playHost and RefuseExit are shared with the other test classes;
 * send plays Dart's part and playHost runs the services Android would.
 */
package com.cyrovia.micro.chat

import android.app.Service
import example.logs.LogServer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.Permission
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/**
 * The start: launches MainActivity under Robolectric and plays the hosts' part.
 * mvn -q test -Dtest=StartApp -Dcalls="<channel> <method> [key=value ...]; restart; crash <message>"
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        LogServer.start()
        val services = mutableMapOf<String, ServiceController<out Service>>()
        var activity = launch()
        // Entries are split on ';', trimmed, and empty ones dropped, so a missing or empty
        // property only launches once.
        for (entry in System.getProperty("calls", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
            println("> $entry")
            val words = entry.split(Regex("\\s+"))
            when (words[0]) {
                "restart" -> {
                    activity.finish()
                    activity = launch()
                }
                "crash" -> {
                    System.setSecurityManager(RefuseExit())
                    // Thrown on a new thread in the ProcessEnd group, so the uncaught handler runs
                    // on that thread and join waits for it; the return then skips any later
                    // entries.
                    Thread(ProcessEnd(), { throw RuntimeException(entry.substringAfter(' ')) }).apply { start(); join() }
                    return System.setSecurityManager(null)
                }
                else -> {
                    // "path=/a.so version=2" becomes {path=/a.so, version=2}, and all values stay
                    // strings; a word without '=' becomes both key and value.
                    val arguments = words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
                    println(send(activity, words[0], words[1], arguments))
                    playHost(services)
                }
            }
        }
    }

    /** The process ends where the crash handler exits. */
    private class ProcessEnd : ThreadGroup("app") {
        override fun uncaughtException(t: Thread, e: Throwable) = try {
            // ThreadGroup passes the throwable up its parents to the default handler the app
            // installed, whose System.exit throws here because of RefuseExit.
            super.uncaughtException(t, e)
        } catch (exit: SecurityException) {
            println("The process ended: ${exit.message}")
        }
    }
}

/**
 * setup() takes the activity through create, start, resume and visible, so its channels are
 * registered when this returns.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    // Robolectric's getCurrentFocus tells only what is set here, not the window's focused view.
    shadowOf(it).setCurrentFocus(it.window.decorView.findFocus())
    println("Engine shell args: ${it.flutterEngine.shellArgs.toList()}")
}

/** Sends a call to the engine as Dart's invokeMethod does, and tells its reply. */
fun send(activity: MainActivity, channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): String {
    // The executor calls the handler synchronously, so reply is set before the return; "no reply"
    // remains when no handler is registered or the handler never answers.
    var reply = "no reply"
    activity.flutterEngine.dartExecutor.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = "success: $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            reply = "error: $errorCode $errorMessage"
        }
        override fun notImplemented() { reply = "notImplemented" }
    })
    return reply
}

/** What Android does and Robolectric does not: runs the services that the app starts and stops. */
fun playHost(services: MutableMap<String, ServiceController<out Service>>) {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    // nextStartedService pops recorded intents until null, so each pass handles only requests made
    // since the last one.
    generateSequence { app.nextStartedService }.forEach { intent ->
        val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        // getOrPut keeps one controller per service class, so a repeated start runs only
        // startCommand on the same instance.
        services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.startCommand(0, 0)
    }
    // The key is the class name, as when the service was started; a stop for a service that was
    // never started does nothing.
    generateSequence { app.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
    generateSequence { app.nextStartedActivity }.forEach { println("Started activity: ${it.action} ${it.data}") }
}

/** Refuses System.exit, so that the run goes on past the crash handler. */
class RefuseExit : SecurityManager() {
    /**
     * Allows every other permission, so installing this manager blocks nothing but exit.
     */
    override fun checkPermission(perm: Permission) {}
    /**
     * Thrown out of System.exit, so the caller's stack unwinds instead of the JVM ending.
     */
    override fun checkExit(status: Int) = throw SecurityException("System.exit($status)")
}
