/*
 * Calls startForeground in onCreate, so the notification is up as soon as the system creates the
 * service, and START_STICKY asks the system to recreate it after its process is killed. The
 * companion's running flag is set in onCreate and cleared in onDestroy, and isServiceRunning reads
 * it for callers in the same process.
 */
package com.cyrovia.micro.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** A foreground service with its notification, which keeps the app's process alive. */
class KeepAliveService : Service() {
    override fun onCreate() {
        super.onCreate()
        running = true
        val title = getString(R.string.keep_alive_title)
        // Notification channels exist only from API 26, so older systems get the builder without a
        // channel ID.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(getString(R.string.keep_alive_text))
                .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "keep_alive"
        private const val NOTIFICATION_ID = 1
        private var running = false

        fun isServiceRunning() = running
    }
}
