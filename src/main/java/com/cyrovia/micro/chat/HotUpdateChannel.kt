/*
 * Registers a method channel on the engine's messenger through which Dart has HotUpdateManager
 * copy a library into place and reads the version recorded with it; any other method name answers
 * notImplemented.
 */
package com.cyrovia.micro.chat

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** Lets Dart install a downloaded library, which the next start loads, and read its version. */
class HotUpdateChannel(context: Context, flutterEngine: FlutterEngine) {
    init {
        val hotUpdateManager = HotUpdateManager.getInstance(context)
        MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "com.cyrovia.micro.chat/hot_update"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "installUpdate" -> {
                    try {
                        // A missing path or version makes !! throw a NullPointerException, which
                        // the catch answers as INSTALL_FAILED just like a failed copy;
                        // e.toString() puts the exception class before its message.
                        hotUpdateManager.install(
                                call.argument<String>("path")!!,
                                call.argument<String>("version")!!
                        )
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("INSTALL_FAILED", e.toString(), null)
                    }
                }
                "getCurrentVersion" -> result.success(hotUpdateManager.currentVersion)
                else -> result.notImplemented()
            }
        }
    }
}
