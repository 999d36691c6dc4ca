package ir.belvovia.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import androidx.annotation.RequiresApi

/**
 * Each m wraps one call that needs a newer API level. Callers must check Build.VERSION.SDK_INT
 * first.
 */
object CallActivityExternalSyntheticApiModelOutline0 {
    @RequiresApi(android.os.Build.VERSION_CODES.O)
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    fun m(activity: CallActivity, intent: Intent): ComponentName? {
        return activity.startForegroundService(intent)
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    fun m(activity: MainActivity, intent: Intent): ComponentName? {
        return activity.startForegroundService(intent)
    }

    /**
     * The Context constructor of MediaRecorder exists only from API 31.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.S)
    fun m(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }

    fun m() {
    }

    @RequiresApi(android.os.Build.VERSION_CODES.Q)
    fun m(service: EptCallService, id: Int, notification: Notification, type: Int) {
        service.startForeground(id, notification, type)
    }

    /**
     * Lets MainActivity show over the lock screen.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.O_MR1)
    fun m(activity: MainActivity, show: Boolean) {
        activity.setShowWhenLocked(show)
    }

    fun `m$1`() {
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O_MR1)
    fun `m$1`(activity: MainActivity, turnScreenOn: Boolean) {
        activity.setTurnScreenOn(turnScreenOn)
    }
}
