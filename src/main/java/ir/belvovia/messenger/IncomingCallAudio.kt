/*
 * Plays the default ringtone for one incoming call at a time and cancels call notifications. start
 * and stop are synchronized on the object, so only one caller at a time changes the shared player
 * and playingCallId, and stopPlayer clears both together.
 */
package ir.belvovia.messenger

import android.app.NotificationManager
import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build

object IncomingCallAudio {
    private const val CALL_CHANNEL = "ept_incoming_calls_v2"
    private var player: Ringtone? = null
    private var playingCallId: String? = null

    @Synchronized
    fun start(context: Context, callId: String) {
        if (callId.isBlank()) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Android O and later, any active notification on the call channel counts; below O,
        // only the one whose id is this call's hash counts.
        val listening = manager.activeNotifications.any { notification ->
            (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    notification.notification.channelId == CALL_CHANNEL
                ) ||
                (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                        notification.id == callId.hashCode()
                    )
        }
        // Skip while an incoming-call notification is already showing.
        if (listening) return

        // Start one player per call.
        if (playingCallId == callId && player?.isPlaying == true) return
        // Releases any ringtone left over from another call before starting the new one.
        stopPlayer()

        runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            player = RingtoneManager.getRingtone(context.applicationContext, uri)
            playingCallId = callId
            // Looping needs Android P; on older versions the ringtone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                player?.isLooping = true
            }
            player?.play()
        }.onFailure {
            stopPlayer()
        }
    }

    @Synchronized
    fun stop(context: Context, callId: String) {
        if (callId.isBlank()) return
        // A stop for a different call leaves the current ringtone playing but still cancels
        // notifications.
        if (playingCallId == callId) stopPlayer()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(callId.hashCode())
        // Cancels every notification on the call channel, not only this call's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.activeNotifications
                .filter { it.notification.channelId == CALL_CHANNEL }
                .forEach { manager.cancel(it.id) }
        }
    }

    private fun stopPlayer() {
        runCatching { player?.stop() }
        player = null
        playingCallId = null
    }
}
