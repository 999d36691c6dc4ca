/*
 * Wraps platform calls that need a newer Android version, each marked @RequiresApi with the level
 * it needs. EptCallService and MainActivity test Build.VERSION.SDK_INT and come here only on a new
 * enough device; otherwise they use the older or deprecated call themselves.
 */
package ir.belvovia.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import androidx.annotation.RequiresApi

/**
 * Each function wraps one call that needs a newer API level. Callers must check Build.VERSION.SDK_INT
 * first.
 */
object ApiCompat {
    /**
     * NotificationChannel exists from API 26 (O). Below that, EptCallService creates no channel at
     * all.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.O)
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    /**
     * Used for CallActivity; the overload below is the same call for MainActivity.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.O)
    fun startForegroundService(activity: CallActivity, intent: Intent): ComponentName? {
        return activity.startForegroundService(intent)
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    fun startForegroundService(activity: MainActivity, intent: Intent): ComponentName? {
        return activity.startForegroundService(intent)
    }

    /**
     * The Context constructor of MediaRecorder exists only from API 31.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.S)
    fun mediaRecorder(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }

    /**
     * The foreground-service type argument exists from API 29 (Q). Older devices use the
     * two-argument startForeground.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.Q)
    fun startForeground(service: EptCallService, id: Int, notification: Notification, type: Int) {
        service.startForeground(id, notification, type)
    }

    /**
     * Lets MainActivity show over the lock screen.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.O_MR1)
    fun setShowWhenLocked(activity: MainActivity, show: Boolean) {
        activity.setShowWhenLocked(show)
    }

    /**
     * From API 27 (O_MR1). Below that, MainActivity sets the FLAG_TURN_SCREEN_ON window flag.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.O_MR1)
    fun setTurnScreenOn(activity: MainActivity, turnScreenOn: Boolean) {
        activity.setTurnScreenOn(turnScreenOn)
    }
}
