/*
 * Drives the native screens of MainActivity against the test server. The tests cover the sign-in
 * dialog with its validation and email device-login step, and mode, language and tone choices in
 * the settings dialog. They also cover chat search and opening chats from rows or notification
 * intents, plus file downloads, call buttons and live location sharing. Views are found by walking
 * the content tree with views and all. Text checks read every TextView that is neither an EditText
 * nor a Button. open stores native mode before launching, while one test picks the mode in the
 * dialog instead.
 */
package ir.belvovia.messenger

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

/**
 * Depth-first list of the view and every descendant, parent before children.
 */
fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())
/**
 * The type is reified so filterIsInstance can test it at run time.
 */
inline fun <reified T : View> View.all(): List<T> = views().filterIsInstance<T>()

class NativeModeTest : ServerTest() {
    private lateinit var activity: MainActivity
    private val screen get() = activity.findViewById<View>(android.R.id.content)
    // EditText and Button are TextView subclasses, so they are excluded to compare only labels and
    // rows.
    private fun texts() = screen.all<TextView>().filter { it !is EditText && it !is Button }.map { it.text.toString() }
    // single() fails unless the screen has exactly one editable field.
    private val search get() = screen.all<EditText>().single()
    private fun button(label: String) = screen.all<Button>().single { it.text == label }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    // Fields come back in tree order; tests use index 1 for phone, 2 for password, 4 for the
    // device login id and 6 for the emailed code.
    private fun AlertDialog.edits() = window!!.decorView.all<EditText>()
    private fun AlertDialog.save() = getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun open(signedIn: Boolean = true) {
        if (signedIn) signIn()
        prefs.edit().putString("ui_mode", "native").commit()
        activity = launchMain()
    }

    @Test fun signInFromTheDialogShownWithoutASession() {
        // A push token waiting in preferences must reach the server after sign-in, checked by the
        // last wait.
        prefs.edit().putString("pending_fcm", "push-token-1").commit()
        open(signedIn = false)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val fields = dialog().edits()
        fields[1].setText(ana.phone)
        dialog().save()
        // Saving with no password keeps the dialog open and sets an error on the password field.
        assertNotNull(fields[2].error)
        fields[2].setText(ana.password)
        dialog().save()
        waitFor { "Ana and Bob" in texts() }
        assertFalse(dialog().isShowing)
        waitFor { ana.pushToken == "push-token-1" }
    }

    @Test fun emailCodeCompletesADeviceLogin() {
        val eve = server.addUser("+989120000003", "eve-pass", "Eve", emailVerification = true)
        server.addChat("Eve's notes", eve)
        open(signedIn = false)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val fields = dialog().edits()
        fields[1].setText(eve.phone)
        fields[2].setText("wrong")
        dialog().save()
        // A wrong password shows the server's error text inside the dialog, which stays open.
        waitFor { dialog().window!!.decorView.all<TextView>().any { it.text == "شماره یا رمز عبور نادرست است" } }
        fields[2].setText(eve.password)
        dialog().save()
        // For an email-verified user, the correct password fills field 4 with the device login id,
        // used to fetch the code typed into field 6.
        waitFor { fields[4].text.isNotEmpty() }
        fields[6].setText(server.emailedCode(fields[4].text.toString()))
        dialog().save()
        waitFor { "Eve's notes" in texts() }
    }

    @Test fun modeAndLanguageChosenInTheDialogAreKept() {
        activity = launchMain()
        // Menu item 1 opens the settings dialog.
        shadowOf(activity).clickMenuItem(1)
        idle()
        dialog().window!!.decorView.all<CheckBox>().single().isChecked = true
        // Index 1 of the first spinner is the language the assertions below show as English.
        dialog().window!!.decorView.all<Spinner>().first().setSelection(1)
        // Signs in while the dialog is open, so saving finds a session and loads the chat list.
        signIn()
        dialog().save()
        waitFor { "Ana and Bob" in texts() }
        // Saving kept mode and language, and the English strings appear in the search hint and the
        // first menu title.
        assertEquals("native en", "${prefs.getString("ui_mode", "")} ${prefs.getString("ui_language", "")}")
        assertEquals("Search chats", search.hint)
        idle()
        assertEquals("Settings", activity.window.decorView.all<ActionMenuView>().single().menu.getItem(0).title)
    }

    @Test fun homeSearchNarrowsTheChats() {
        server.addChat("Ana's notes", ana)
        open()
        waitFor { "Ana's notes" in texts() }
        assertTrue("Ana and Bob" in texts())
        search.setText("BOB")
        // Matching ignores case: "BOB" keeps only "Ana and Bob", and a query with no match shows
        // one empty-state label.
        assertEquals(listOf("Ana and Bob"), texts())
        search.setText("zzz")
        assertEquals(listOf("گفتگویی پیدا نشد"), texts())
    }

    @Test fun rowOpensTheChatAndBackKeepsTheQuery() {
        server.addMessage(chat, bob, "salam")
        val edited = server.addMessage(chat, ana, "first")
        open()
        // Edits the message through a second client after launch, so the chat loads with the new
        // text and an edited marker.
        ApiClient(app).request("/api/chats/${chat.id}/messages/$edited", "PATCH", org.json.JSONObject().put("text", "second"))
        waitFor { texts().any { it.startsWith("Ana and Bob") } }
        search.setText("bob")
        // Rows begin with the chat title followed by more text, hence startsWith.
        screen.all<TextView>().single { it.text.startsWith("Ana and Bob") }.performClick()
        waitFor { "Bob: salam" in texts() }
        assertTrue("Ana: second (ویرایش‌شده)" in texts())
        button("بازگشت").performClick()
        waitFor { texts().any { it.startsWith("Ana and Bob") } }
        // Going back keeps the query typed before opening the chat.
        assertEquals("bob", search.text.toString())
    }

    @Test fun notificationOpensItsChatOnceColdAndWhileRunning() {
        server.addMessage(chat, bob, "salam")
        signIn()
        prefs.edit().putString("ui_mode", "native").commit()
        val tap = Intent(app, MainActivity::class.java).putExtra("open_chat_id", chat.id)
        // open_chat_id in the launch intent opens that chat on a cold start.
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        activity = controller.get()
        waitFor { "Bob: salam" in texts() }
        button("بازگشت").performClick()
        waitFor { texts().any { it.startsWith("Ana and Bob") } }
        // Delivering the same intent to the running activity opens the chat again.
        controller.newIntent(tap)
        waitFor { "Bob: salam" in texts() }
    }

    private fun openChat() {
        open()
        waitFor { texts().any { it.startsWith("Ana and Bob") } }
        screen.all<TextView>().single { it.text.startsWith("Ana and Bob") }.performClick()
    }

    @Test fun fileMessageDownloadsAndOpens() {
        server.addMessage(chat, bob, null, "report.pdf", "application/pdf", byteArrayOf(37, 80, 68, 70))
        openChat()
        waitFor { "Bob: report.pdf" in texts() }
        screen.all<TextView>().single { it.text == "Bob: report.pdf" }.performClick()
        // Tapping the row saves the file in the cache and opens it with ACTION_VIEW through a
        // content URI.
        waitFor { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("content://ir.belvovia.messenger.files/cache/report.pdf", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("%PDF", File(activity.cacheDir, "report.pdf").readText())
    }

    @Test fun callButtonsStartTheCallScreenForTheChat() {
        openChat()
        button("تماس تصویری").performClick()
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        // The video button passes the chat id, video true and the chat title to CallActivity.
        assertEquals("${chat.id} true Ana and Bob", "${call.getStringExtra("chatId")} ${call.getBooleanExtra("video", false)} ${call.getStringExtra("name")}")
    }

    @Test fun liveLocationSendsEditsAndStopsAtTheDeadline() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openChat()
        button("موقعیت زنده").performClick()
        // Picks the first duration offered, which the placeholder text shows as 15 minutes.
        shadowOf(dialog()).clickOnItem(0)
        // A location listener on the activity shows that sharing has started.
        waitFor { activity.field("liveLocationListener") != null }
        val id = server.messagesOf(chat).single().getLong("id")
        // Sharing starts with one placeholder message, and later fixes edit that same message
        // instead of adding new ones.
        assertEquals("📍 موقعیت زنده (15 دقیقه)…", server.messageText(id))
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double, lng: Double) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        fix(35.7, 51.4)
        waitFor { server.messageText(id)!!.endsWith("maps?q=35.7,51.4") }
        // Putting the deadline in the past and advancing the main looper 11 seconds makes sharing
        // end after the next fix, as the toast and the cleared listener show.
        activity.liveLocationDeadline = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        fix(36.0, 52.0)
        waitFor { ShadowToast.getTextOfLatestToast() == "اشتراک موقعیت زنده پایان یافت" }
        assertNull(activity.field("liveLocationListener"))
    }

    @Test fun toneStyleAndDurationFromTheDialogReachTheNextNotification() {
        open()
        shadowOf(activity).clickMenuItem(1)
        idle()
        val spinners = dialog().window!!.decorView.all<Spinner>()
        // The tone is chosen by its index in EptMessageSounds.accepted; index 2 of the third
        // spinner is stored as 10 seconds.
        spinners[1].setSelection(EptMessageSounds.accepted.indexOf("bell"))
        spinners[2].setSelection(2)
        waitFor { prefs.getInt("message_tone_seconds", 0) == 10 }
        val tone = EptMessageSounds.resource(app, "bell")
        // Gives the bell resource a 250 ms duration so the shadow media player can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo(250, 0))
        // The neutral button starts a preview player, and dismissing the dialog releases it.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertNotNull(activity.field("tonePreview"))
        dialog().dismiss()
        idle()
        assertNull(activity.field("tonePreview"))
        deliver("kind" to "message", "chatId" to chat.id, "body" to "salam")
        assertEquals("ept_messages_r41_bell", app.notifications.single().channelId)
    }
}
