/*
 * Handles Firebase Cloud Messaging pushes: onNewToken saves the registration token to the "ept"
 * preferences, and onMessageReceived branches on the "kind" data field. Chat messages go to
 * showMessageNotification unless the app is in the foreground or the body carries the call marker.
 * Calls raise a full-screen ringing notification on a high-importance channel. Cancel, timeout and
 * end kinds pass the callId to IncomingCallAudio.stop. Call notifications use callId.hashCode() as
 * their id, the same id IncomingCallAudio cancels.
 */
package ir.belvovia.messenger

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class EptMessagingService : FirebaseMessagingService() {

    /**
     * Keeps only the latest token: each refresh overwrites "pending_fcm", and apply() writes it
     * asynchronously.
     */
    override fun onNewToken(token: String) {
        getSharedPreferences("ept", MODE_PRIVATE)
            .edit().putString("pending_fcm", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        // Is the app process in the foreground?
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null; the == true comparison turns that into false, so an
        // unknown state counts as backgrounded and notifications are still shown.
        val appOpen = am.runningAppProcesses?.any {
            it.processName == packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } == true

        // Kinds not listed here, and a missing "kind", are ignored.
        when (data["kind"]) {
            "message" -> {
                // Bodies carrying the call signaling marker are
                // never shown as chat notifications.
                if ((data["body"] ?: "").trim().startsWith("[[EPT_CALL:", ignoreCase = true)) return
                if (appOpen) return
                showMessageNotification(data)
            }
            "call" -> {
                if (appOpen) return
                // A call push without callId or chatId shows nothing.
                val callId = data["callId"] ?: return
                val chatId = data["chatId"] ?: return
                // Only the exact string "1" means video; any other value or a missing key gives a
                // voice call.
                val video = data["video"] == "1"
                val english = getSharedPreferences("ept", MODE_PRIVATE)
                    .getString("ui_language", "fa") == "en"
                val manager = getSystemService(NotificationManager::class.java)
                // The channel is created only once, and Android keeps its name, sound and
                // vibration after that, so a later language change does not rename it. Before
                // Android O there are no channels, and priority and vibration come from the
                // builder below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    manager.getNotificationChannel("ept_incoming_calls_v2") == null
                ) {
                    val ch = NotificationChannel(
                        "ept_incoming_calls_v2",
                        if (english) "Incoming calls" else "تماس‌های ورودی",
                        NotificationManager.IMPORTANCE_HIGH,
                    )
                    ch.description = if (english) "EPT voice and video call alerts" else "هشدار تماس صوتی و تصویری EPT"
                    ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                    // The channel rings with the default ringtone using ringtone usage.
                    ch.setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    ch.enableVibration(true)
                    // Vibrates at once (0 ms delay) for 1000 ms, pauses 500 ms, then vibrates
                    // another 1000 ms.
                    ch.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                    manager.createNotificationChannel(ch)
                }
                val ui = getSharedPreferences("ept", MODE_PRIVATE).getString("ui_mode", "web")
                // Full-screen / tap intent opens CallActivity in native mode, otherwise MainActivity.
                val intent = if (ui == "native") {
                    Intent(this, CallActivity::class.java).apply {
                        putExtra("incoming", true)
                        putExtra("chatId", chatId)
                        putExtra("callId", callId)
                        putExtra("video", video)
                        putExtra("name", data["caller"] ?: "تماس ورودی")
                    }
                } else {
                    Intent(this, MainActivity::class.java).apply {
                        putExtra("open_chat_id", chatId)
                        putExtra("open_call_id", callId)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                }
                // Gives the CallActivity intent NEW_TASK as well, which an activity started
                // outside an activity context needs; the MainActivity intent already has these
                // flags.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // With callId.hashCode() as the request code, each call gets its own
                // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when the same call
                // is pushed again.
                val pi = PendingIntent.getActivity(
                    this, callId.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // setTimeoutAfter(60_000) removes the alert after 60 seconds if nothing cancels it
                // first.
                val n = NotificationCompat.Builder(this, "ept_incoming_calls_v2")
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle(if (english) (if (video) "EPT video call" else "EPT voice call") else (if (video) "تماس تصویری EPT" else "تماس صوتی EPT"))
                    .setContentText(if (english) "Call from ${data["caller"] ?: "EPT user"}" else "تماس از ${data["caller"] ?: "کاربر EPT"}")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setVibrate(longArrayOf(0, 1000, 500, 1000))
                    .setOnlyAlertOnce(false)
                    .setTimeoutAfter(60_000)
                    .setFullScreenIntent(pi, true)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
                // Reusing callId.hashCode() as the id makes a repeat push replace the alert, and
                // lets IncomingCallAudio.stop cancel it by the same id.
                manager.notify(callId.hashCode(), n)
            }
            "call_cancel", "call_timeout", "call_end" -> {
                // Stop the ringing and dismiss the incoming-call alert.
                data["callId"]?.let {
                    // Stops the ringtone if it belongs to this call and cancels the call
                    // notifications; a push without callId does nothing.
                    IncomingCallAudio.stop(this, it)
                }
            }
        }
    }

    /**
     * Posts a chat notification with the user's selected message sound; returns without showing
     * anything when chatId is missing.
     */
    private fun showMessageNotification(data: Map<String, String>) {
        val chatId = data["chatId"] ?: return
        val english = getSharedPreferences("ept", MODE_PRIVATE).getString("ui_language", "fa") == "en"
        val soundKey = EptMessageSounds.selected(this)
        // A channel's sound cannot change after creation, so each sound key gets its own channel;
        // for example, key "x" maps to "ept_messages_r41_x".
        val channelId = "ept_messages_r41_${soundKey}"
        val sound = EptMessageSounds.resource(this, soundKey)
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(channelId, if (english) "Messages — $soundKey" else "پیام‌ها — $soundKey", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = if (english) "New EPT messages" else "پیام‌های تازهٔ EPT"
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("open_chat_id", chatId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // This id serves as both the notification id and the PendingIntent request code. With a
        // messageId, each message gets its own entry; without one, all messages of a chat share
        // chatId.hashCode() and replace each other.
        val id = (data["messageId"] ?: chatId).hashCode()
        val pending = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // A blank or missing title or body falls back to generic text in the chosen language.
        val title = data["title"]?.takeIf { it.isNotBlank() } ?: if (english) "EPT message" else "پیام EPT"
        val body = data["body"]?.takeIf { it.isNotBlank() } ?: if (english) "You have a new message" else "پیام تازه‌ای دارید"
        val n = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.sym_action_chat).setContentTitle(title).setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSound(sound).setAutoCancel(true).setContentIntent(pending).build()
        manager.notify(id, n)
    }
}
