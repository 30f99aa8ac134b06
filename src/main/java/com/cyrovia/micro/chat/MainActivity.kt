/*
 * Hosts the Flutter UI and answers Dart calls for Android-only features over method channels.
 * Before the engine starts, getFlutterShellArgs can point it at a Dart library path supplied by
 * HotUpdateManager, and onCreate later reports a successful start to the same manager.
 * configureFlutterEngine registers channels for gallery refresh, hiding the keyboard, sending the
 * task to the back, and keep-alive service and battery-optimization queries. Each handler answers
 * methods it does not know with notImplemented, and the gallery refresh reports failures as a
 * returned string rather than a channel error.
 */
package com.cyrovia.micro.chat

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Transparent status bar
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        super.onCreate(savedInstanceState)

        // Mark successful start
        HotUpdateManager.getInstance(this).markSuccessfulStart()
    }

    /** Provides --aot-shared-library-name for the active Dart library, if any */
    override fun getFlutterShellArgs(): FlutterShellArgs {
        // fromIntent keeps any shell arguments carried by the launching intent, and the library
        // flag is appended to them rather than replacing them.
        val args = FlutterShellArgs.fromIntent(intent)
        val hotUpdateManager = HotUpdateManager.getInstance(this)

        // When activeLibAppPath is null the arguments go back unchanged, and the engine loads the
        // library it would load by default.
        hotUpdateManager.activeLibAppPath?.let { libPath ->
            args.add("--aot-shared-library-name=$libPath")
            Log.i("HotUpdate", "Loading Dart code from: $libPath")
        }

        return args
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Register Hot Update channel
        HotUpdateChannel(this, flutterEngine)

        // Media scanner channel
        MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "media_scanner"
        ).setMethodCallHandler { call, result ->
            if (call.method == "refreshGallery") {
                // The path may be null; refreshMedia turns that case into an error string, so Dart
                // always receives a success result here.
                val path = call.argument<String>("path")
                result.success(refreshMedia(path))
            } else {
                result.notImplemented()
            }
        }

        // Keyboard manager channel
        MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "keyboard_manager"
        ).setMethodCallHandler { call, result ->
            Log.d("closeKeyboard!@!@!", "1231")
            if (call.method == "closeKeyboard") {
                // currentFocus is null when no view holds focus; then nothing is hidden, but the
                // call still succeeds.
                if (currentFocus != null) {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                }
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        // Background navigation channel
        MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "com.cyrovia.micro.chat/background"
        ).setMethodCallHandler { call, result ->
            if (call.method == "moveTaskToBack") {
                // Passing true moves the task back even when this activity is not the root of its
                // task.
                moveTaskToBack(true)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        // Keep Alive Service channel
        MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "com.cyrovia.micro.chat/keep_alive"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "startService" -> {
                    // From Android 8.0 this start requires the service to enter the foreground
                    // soon after starting. The true result only means the request was sent, not
                    // that the service is running.
                    ContextCompat.startForegroundService(
                            this,
                            Intent(this, KeepAliveService::class.java)
                    )
                    result.success(true)
                }
                "stopService" -> {
                    stopService(Intent(this, KeepAliveService::class.java))
                    result.success(true)
                }
                "isServiceRunning" -> {
                    result.success(KeepAliveService.isServiceRunning())
                }
                "isIgnoringBatteryOptimizations" -> {
                    val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                    val isIgnoring =
                            powerManager.isIgnoringBatteryOptimizations(packageName)
                    result.success(isIgnoring)
                }
                "requestIgnoreBatteryOptimizations" -> {
                    val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                    // The system dialog opens only when the app is not yet exempt. The result is
                    // true either way, so it does not show whether the user granted the exemption.
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        val intent = Intent(
                                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        )
                        intent.data = Uri.parse("package:$packageName")
                        startActivity(intent)
                    }
                    result.success(true)
                }
                "openBatteryOptimizationSettings" -> {
                    // The settings screen may be missing on some devices; the resulting exception
                    // is reported as false instead of reaching the channel.
                    try {
                        val intent = Intent(
                                android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                        )
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "getManufacturer" -> {
                    // Lowercased so Dart can compare vendor names without worrying about case.
                    val manufacturer = Build.MANUFACTURER.lowercase()
                    result.success(manufacturer)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Always returns a message and never throws: either the success text or the text of the caught
     * exception.
     */
    private fun refreshMedia(path: String?): String {
        try {
            if (path != null) {
                val file = File(path)
                // Below Android 10 the scan-file broadcast is sent. From Android 10 on, scanFile
                // runs without a completion callback, so the scan finishes asynchronously and the
                // success text is returned before it does.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                } else {
                    MediaScannerConnection.scanFile(context, arrayOf(file.toString()), arrayOf(file.name), null)
                }

                val successMsg = "Success show image $path in Gallery"
                Log.d("Media Scanner", successMsg)
                return successMsg
            } else {
                // A null path is thrown into the catch below, so it is reported the same way as
                // other failures, as the exception's toString text.
                throw NullPointerException()
            }
        } catch (e: Exception) {
            Log.e("Media Scanner", e.toString())
            return e.toString()
        }
    }
}
