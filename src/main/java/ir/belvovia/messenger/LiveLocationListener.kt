/*
 * Turns location fixes into edits of one chat message while live sharing runs. Fixes after
 * activity.liveLocationDeadline stop sharing, and fixes within 10 s of the last sent one are
 * dropped. The rest rewrite messageId in chatId with a maps link. lastUpdate is a mutable holder
 * passed in, so the throttle is shared with anyone holding the same Ref.
 */
package ir.belvovia.messenger

import android.location.Location
import android.location.LocationListener

import kotlin.jvm.internal.Ref

class LiveLocationListener(
    private val activity: MainActivity,
    private val lastUpdate: Ref.LongRef,
    private val chatId: String,
    private val messageId: Long,
    private val minutes: Int
) :
        LocationListener {
        override fun onLocationChanged(location: Location) {
            // The deadline is checked before the throttle, so the first fix past the deadline
            // always ends sharing.
            if (System.currentTimeMillis() >= activity.liveLocationDeadline) {
                activity.stopLiveLocation(true)
                return
            }
            // Example: with the last send at 100000 ms, a fix at 105000 ms is dropped and a fix at
            // 110000 ms is sent.
            if (System.currentTimeMillis() - lastUpdate.element < 10_000L) {
                return
            }
            // The timestamp is set before the edit runs, so even a failed edit holds off the next
            // attempt for 10 s.
            lastUpdate.element = System.currentTimeMillis()
            val body = "📍 موقعیت زنده ($minutes دقیقه):\nhttps://www.google.com/maps?q=${location.latitude},${location.longitude}"
            activity.onIo {
                // Failures are swallowed; the next fix after the throttle window tries again with
                // fresh coordinates.
                runCatching { activity.repository.editMessage(chatId, messageId, body) }
            }
        }
    }
