/*
 * Robolectric tests for the JavaScript bridge that MainActivity registers on its WebView under the
 * name EPTAndroid. Each test launches the activity and calls bridge methods directly, mostly with
 * the page token. Effects are checked through the last script evaluated on the page, activities
 * and services started, audio state, notifications or the test server. PhoneContacts answers
 * contact queries for the tests that read contacts. The last test passes a different token and
 * checks that no setting or state changes.
 */
package ir.belvovia.messenger

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.provider.ContactsContract
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PhoneContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Answers every query with one row of a name and a number; addRow needs the projection to have
     * exactly two columns for the row to fit.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("Sara", "0912 345 6789")) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class BridgeTest : ServerTest() {
    private lateinit var activity: MainActivity
    /**
     * Looks up the registered object each time it is read, so it always belongs to the current
     * activity.
     */
    private val bridge get() = shadowOf(activity.page).getJavascriptInterface("EPTAndroid") as MainActivity.WebBridge
    private val token get() = activity.webBridgeToken
    private fun script() = shadowOf(activity.page).lastEvaluatedJavascript.orEmpty()
    /**
     * Polls until the fragment appears in the latest evaluated script, for bridge work that
     * completes asynchronously.
     */
    private fun awaitScript(part: String) = waitFor { part in script() }

    private fun open() { activity = launchMain() }

    @Test fun toneFromThePageIsUsedByTheNextMessageNotification() {
        open()
        bridge.setAndroidNotificationTone(token, "crystal")
        deliver("kind" to "message", "chatId" to chat.id, "body" to "salam")
        // The channel id carries the tone name, so the tone set through the bridge shows in the
        // next message notification.
        assertEquals("ept_messages_r41_crystal", app.notifications.single().channelId)
    }

    @Test fun phoneContactsAsJsonAndARefusalAsAnEmptyList() {
        Robolectric.buildContentProvider(PhoneContacts::class.java).create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        open()
        bridge.choosePhoneContacts()
        // Answers permission request 808 with a denial (-1); the page must then receive an empty
        // JSON list.
        activity.onRequestPermissionsResult(808, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(-1))
        assertTrue("EPTAndroidOnContacts(\"[]\")" in script())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        bridge.choosePhoneContacts()
        awaitScript("Sara")
        // The JSON is passed as a string literal, so its quotes appear escaped inside the script.
        assertTrue("{\\\"name\\\":\\\"Sara\\\",\\\"phone\\\":\\\"0912 345 6789\\\"}" in script())
    }

    @Test fun singleContactPicked() {
        Robolectric.buildContentProvider(PhoneContacts::class.java).create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        open()
        bridge.pickSingleContact()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.data)
        // Returns a contact data URI as the pick; the name and number then come from the fake
        // provider.
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        assertTrue("EPTAndroidOnSingleContact(\"Sara\",\"0912 345 6789\")" in script())
    }

    @Test fun storyFlagOpensThePickerDirectlyOnce() {
        open()
        val params = imageChooser(WebChromeClient.FileChooserParams.MODE_OPEN)
        // The flag affects only the next chooser: the first opens ACTION_OPEN_DOCUMENT directly,
        // the second falls back to ACTION_CHOOSER.
        bridge.markStoryPicker(token)
        activity.chrome.onShowFileChooser(activity.page, {}, params)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivity.action)
        activity.chrome.onShowFileChooser(activity.page, {}, params)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun webCallRunsTheServiceOnceMicrophoneIsGrantedAndEndStopsIt() {
        open()
        val audio = app.getSystemService(AudioManager::class.java)
        bridge.markWebCall(token, false)
        // Without microphone permission, marking the call starts no service.
        assertNull(shadowOf(activity).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bridge.keepWebCall(token)
        val started = shadowOf(activity).nextStartedService
        // The video extra is read with default true, so false proves the service was told the call
        // is audio only.
        assertEquals(EptCallService::class.java.name to false, started.component!!.className to started.getBooleanExtra("video", true))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        @Suppress("DEPRECATION") run {
            bridge.setWebCallSpeaker(token, true)
            assertTrue(audio.isSpeakerphoneOn)
            // Ending the call turns the speaker off, stops the service and restores MODE_NORMAL.
            bridge.endWebCall(token)
            assertFalse(audio.isSpeakerphoneOn)
        }
        assertEquals(EptCallService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test fun voiceMessageRecordedAndUploadedWithThePagesSession() {
        signIn()
        val store = app.getSharedPreferences("", 0)
        // The session goes into the WebView cookie store and the app's stored cookies are cleared,
        // leaving only the base URL, so the upload can succeed only with the page's cookie.
        CookieManager.getInstance().setCookie(server.url, store.getString("cookies_localhost", "")!!.substringBefore(';'))
        store.edit().clear().putString("base", server.url).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        bridge.startNativeVoice(token, chat.id)
        (activity.field("voiceFile") as File).writeBytes(ByteArray(300) { 7 })
        // Before stopping, the recording file was given 300 bytes, so the upload has content.
        bridge.stopNativeVoice(token, chat.id)
        awaitScript("__EPTNativeVoiceDone(")
        assertTrue("__EPTNativeVoiceDone(true)" in script())
        val message = server.messagesOf(chat).single()
        // The server must hold exactly one message, a file named with the ept-voice- prefix.
        assertTrue(message.getBoolean("hasFile") && message.getString("fileName").startsWith("ept-voice-"))
    }

    @Test fun voiceRecordingCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        bridge.startNativeVoice(token, chat.id)
        val file = (activity.field("voiceFile") as File).apply { writeBytes(byteArrayOf(1)) }
        bridge.cancelNativeVoice(token)
        // Cancelling reports false with a message to the page and deletes the recording file.
        assertTrue("__EPTNativeVoiceDone(false,\"ضبط لغو شد\")" in script())
        assertFalse(file.exists())
    }

    @Test fun callsWithAnotherTokenDoNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        bridge.setAndroidNotificationTone("wrong", "bell")
        bridge.markStoryPicker("wrong")
        bridge.markWebCall("wrong", false)
        // The tone stays classic, the story flag stays unset and no call service starts.
        assertEquals("classic", EptMessageSounds.selected(app))
        assertFalse(activity.storyPickerRequested)
        assertNull(shadowOf(activity).nextStartedService)
    }
}
