/*
 * Runs as a started service that puts an ongoing call notification in the foreground. Its text
 * follows the ui_language preference. MainActivity starts it through startForegroundService or
 * startService when a web call has its permissions, and stops it with stopService when the call
 * ends.
 */
package ir.belvovia.messenger

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps a running call, native or in the web page, in the foreground with an ongoing notification.
 * The extra "video" adds the camera to the microphone as the foreground type.
 */
class EptCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra both count as a voice call.
        val video = intent?.getBooleanExtra("video", false) == true
        // Only the exact value "en" selects English; a missing value or any other value gives the
        // Persian texts.
        val en = getSharedPreferences("ept", MODE_PRIVATE).getString("ui_language", "fa") == "en"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every start; creating a channel whose id already exists does not create
            // a second one.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                ApiCompat.notificationChannel(CHANNEL, if (en) "Ongoing calls" else "تماس‌های جاری", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle(if (en) (if (video) "EPT video call" else "EPT voice call") else (if (video) "تماس تصویری EPT" else "تماس صوتی EPT"))
            .setContentText(if (en) "Call in progress" else "تماس در جریان است")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .build()
        // Example: a video call gets MICROPHONE or CAMERA; a voice call gets MICROPHONE alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                if (video) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
            ApiCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the process is killed, the service is not restarted on its own.
        return START_NOT_STICKY
    }

    private companion object {
        const val CHANNEL = "ept_ongoing_calls"
        /**
         * The id is fixed, so each new start command replaces the same notification instead of
         * adding another.
         */
        const val NOTIFICATION_ID = 4701
    }
}
