/*
 * Tests push handling and the native call screen. For push, the tests read the posted
 * notifications' channel, text and saved PendingIntent intents. They also check that a call marker
 * posts nothing, a cancel stops the ring and a new token is kept in pending_fcm. For calls,
 * CallActivity is launched for two users signed in one after the other, and its private status,
 * peer and local stream are read. A video call is followed from ringing through answer, controls
 * and hang-up, and two more tests cover a denied microphone and an expired call.
 */
package ir.belvovia.messenger

import android.Manifest
import android.content.Intent
import android.content.pm.ServiceInfo
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

class PushAndCallTest : ServerTest() {
    /**
     * Reads back the intent the PendingIntent was created with.
     */
    private fun opened(pending: android.app.PendingIntent) = shadowOf(pending).savedIntent

    @Test fun messageNotificationOpensItsChat() {
        deliver("kind" to "message", "chatId" to chat.id, "messageId" to "5", "title" to "Bob", "body" to "salam")
        val notification = app.notifications.single()
        // The channel id names the selected tone, classic when none was chosen.
        assertEquals("ept_messages_r41_classic", notification.channelId)
        val intent = opened(notification.contentIntent)
        assertEquals(MainActivity::class.java.name to chat.id, intent.component!!.className to intent.getStringExtra("open_chat_id"))
    }

    @Test fun callMarkerIsNeverShown() {
        // A body holding a call marker posts nothing, even after a leading space.
        deliver("kind" to "message", "chatId" to chat.id, "body" to " [[ept_call:offer]]")
        assertTrue(app.notifications.isEmpty())
    }

    @Test fun callNotificationOpensTheScreenOfTheMode() {
        prefs.edit().putString("ui_mode", "native").putString("ui_language", "en").commit()
        // With native mode and English stored, a video call ("1") gets English title and text and
        // a full-screen intent to CallActivity.
        deliver("kind" to "call", "callId" to "call-1", "chatId" to chat.id, "video" to "1", "caller" to "Bob")
        val native = app.notifications.single()
        assertEquals("EPT video call|Call from Bob", "${native.extras.getString("android.title")}|${native.extras.getString("android.text")}")
        val call = opened(native.fullScreenIntent)
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertEquals("call-1 true true", "${call.getStringExtra("callId")} ${call.getBooleanExtra("incoming", false)} ${call.getBooleanExtra("video", false)}")
        // In web mode the full-screen intent opens MainActivity with open_call_id instead.
        prefs.edit().putString("ui_mode", "web").commit()
        deliver("kind" to "call", "callId" to "call-2", "chatId" to chat.id)
        // The second notification is the one whose full-screen intent differs from the first.
        val web = opened(app.notifications.first { it.fullScreenIntent != native.fullScreenIntent }.fullScreenIntent)
        assertEquals("${MainActivity::class.java.name} call-2", "${web.component!!.className} ${web.getStringExtra("open_call_id")}")
    }

    @Test fun cancelStopsTheRing() {
        IncomingCallAudio.start(app, "call-3")
        deliver("kind" to "call_cancel", "callId" to "call-3")
        // The ring's call id is cleared when the cancel for that call arrives.
        assertNull(IncomingCallAudio.field("playingCallId"))
    }

    @Test fun tokenKept() {
        Robolectric.buildService(EptMessagingService::class.java).create().get().onNewToken("fcm-1")
        assertEquals("fcm-1", prefs.getString("pending_fcm", null))
    }

    @Test fun callServiceRunsInTheForegroundWithItsType() {
        val service = Robolectric.buildService(EptCallService::class.java, Intent().putExtra("video", true)).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // A video call declares both microphone and camera foreground types.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
    }

    private fun call(vararg extras: Pair<String, Any>): CallActivity {
        val intent = Intent(app, CallActivity::class.java).putExtra("chatId", chat.id)
        // Booleans and strings use the matching putExtra; any other value type fails the String
        // cast.
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    }

    private val CallActivity.status get() = (field("status") as TextView).text.toString()
    private val CallActivity.peer get() = field("peer") as PeerConnection
    private fun CallActivity.button(label: String) = findViewById<android.view.View>(android.R.id.content).all<Button>().single { it.text.startsWith(label) }

    /** Ana calls Bob on video; Bob answers. */
    private fun connect(): Pair<CallActivity, CallActivity> {
        prefs.edit().putString("ui_language", "en").commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        signIn(ana)
        val caller = call("video" to true)
        waitFor { caller.status == "Ringing…" }
        signIn(bob)
        // The callee opens with the caller's call id so it answers that pending call.
        val callee = call("incoming" to true, "video" to true, "callId" to caller.field("callId") as String)
        waitFor { callee.button("Answer call").isEnabled }
        callee.button("Answer call").performClick()
        // Both screens must read Call connected with candidates exchanged; the callee holds
        // exactly one remote candidate and no pending call remains on the server.
        waitFor { caller.status == "Call connected" && callee.status == "Call connected" && caller.peer.remoteCandidates.isNotEmpty() }
        assertEquals(1, callee.peer.remoteCandidates.size)
        assertTrue(server.pendingCallIds().isEmpty())
        return caller to callee
    }

    @Test fun twoUsersConnectAndControlTheCall() {
        val (caller, _) = connect()
        caller.button("Microphone").performClick()
        // Microphone turns the caller's single audio track off.
        assertFalse((caller.field("local") as MediaStream).audioTracks.single().enabled)
        caller.button("Speaker on").performClick()
        // Tapping the speaker button switches to the earpiece, and the label then offers the
        // speaker.
        assertEquals("Earpiece • tap for speaker", caller.button("Earpiece").text)
    }

    @Test fun endCallOnOneEndsTheOther() {
        val (caller, callee) = connect()
        caller.button("End call").performClick()
        waitFor { callee.isFinishing }
        assertEquals("Call ended", callee.status)
    }

    @Test fun deniedMicrophoneIsExplainedAndMutingBeforeTheGrantHolds() {
        prefs.edit().putString("ui_language", "en").commit()
        signIn()
        val activity = call()
        // A denial for request 51 shows the explanation; the mute made before the grant must still
        // hold once ringing starts.
        activity.onRequestPermissionsResult(51, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertEquals("Allow microphone access for a call.", activity.status)
        activity.button("Microphone").performClick()
        activity.onRequestPermissionsResult(51, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        waitFor { activity.status == "Ringing…" }
        assertFalse((activity.field("local") as MediaStream).audioTracks.single().enabled)
    }

    @Test fun missingPendingCallHasExpired() {
        prefs.edit().putString("ui_language", "en").commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn(bob)
        val activity = call("incoming" to true, "callId" to "gone")
        // An incoming call whose id the server does not know is reported as expired.
        waitFor { activity.status == "This call has expired" }
    }
}
