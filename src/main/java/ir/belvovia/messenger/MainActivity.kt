/*
 * Builds the whole UI from the activity. onCreate and onNewIntent read the launch intent for a
 * chat or a ringing call, then showMode picks web or native. The settings dialog writes the prefs
 * and calls showMode again. Any runtime permission or picker result comes back to
 * onRequestPermissionsResult or onActivityResult, identified by a numeric request code. Those two
 * methods also complete the callbacks that the WebView side parked in the public web* fields.
 * Native screens replace the content view on every navigation. Network and file work runs on the
 * io executor, and views are updated back through runOnUiThread.
 */
package ir.belvovia.messenger

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * The launcher. With ui_mode "native" in prefs "ept" it shows the native home, chat and settings
 * screens, built in code; otherwise it shows the server's web app in a WebView, with the EPTAndroid
 * bridge that the scripts of OpenWebAppInWebViewClient call. All blocking work runs on one io
 * executor, shared by the bridge, the native screens and LiveLocationListener.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Created on first use. repository wraps this same ApiClient, so a baseUrl change from the
     * settings dialog reaches both.
     */
    private val api by lazy { ApiClient(this) }
    val repository by lazy { MessageRepository(api) }
    private val prefs by lazy { getSharedPreferences("ept", MODE_PRIVATE) }
    private val audio by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
    /**
     * A single thread, so queued io tasks run one at a time in submission order. onDestroy shuts
     * it down.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler that holds only the delayed stop of the tone preview.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var web: WebView? = null
    private var root: Uri = Uri.EMPTY
    /**
     * A new random value for each activity instance. Bridge calls that take a token are compared
     * against it in WebBridge.withToken.
     */
    val webBridgeToken = UUID.randomUUID().toString()
    /**
     * Read from prefs on each access, so a push token stored later is picked up. It is null until
     * pending_fcm has been written.
     */
    val webPushToken: String? get() = prefs.getString("pending_fcm", null)
    /**
     * Overwritten by every intent, so it becomes null when the intent has no open_chat_id.
     * showHome clears it after opening the matching chat.
     */
    var pendingNotificationChatId: String? = null
    /**
     * Remembers which call id is ringing, so stopCallRing stops the same one that takeIntent
     * started.
     */
    private var ringingCallId: String? = null

    /**
     * Fields from here to pendingCaptureUri are public. They are completed and cleared by
     * hideWebFullscreen, onRequestPermissionsResult and onActivityResult.
     */
    var webFullscreenView: View? = null
    var webFullscreenCallback: WebChromeClient.CustomViewCallback? = null
    var oldSystemUiVisibility = 0
    var webGeoCallback: GeolocationPermissions.Callback? = null
    var webGeoOrigin: String? = null
    var webPermissionRequest: PermissionRequest? = null
    /**
     * Granted as a whole to webPermissionRequest only if request 805 comes back fully granted. It
     * is reset to empty either way.
     */
    var webPermissionResources: Array<String> = emptyArray()
    var webFileChooser: ValueCallback<Array<Uri>>? = null
    var storyPickerRequested = false
    var pendingCaptureUri: Uri? = null

    /**
     * webCall means the page declared a call. webCallRunning means the audio state was saved and
     * EptCallService was started; only then does endWebCall restore and stop anything.
     */
    private var webCall = false
    private var webCallVideo = false
    private var webCallRunning = false
    /**
     * Captured when a web call first starts running, and written back by endWebCall.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedSpeaker = false
    private var recorder: MediaRecorder? = null
    private var voiceFile: File? = null
    /**
     * The chat the current recording belongs to. stopNativeVoice uploads only when the page names
     * this same chat.
     */
    private var voiceChatId: String? = null

    /**
     * Wall-clock milliseconds at which live sharing should end, set by beginLiveLocation.
     */
    var liveLocationDeadline = 0L
    private var liveLocationListener: LiveLocationListener? = null
    private var liveLocationChatId: String? = null
    private var tonePreview: MediaPlayer? = null
    /**
     * Kept as one instance so that removeCallbacks in stopMessageTonePreview can cancel an earlier
     * pending stop.
     */
    private val stopTonePreview = Runnable { stopMessageTonePreview() }

    /**
     * Any ui_language other than "en", including none stored, selects the Persian text.
     */
    private fun uiText(fa: String, en: String) = if (prefs.getString("ui_language", "fa") == "en") en else fa

    fun onIo(block: () -> Unit) = io.execute(block)

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Either coarse or fine location is enough.
     */
    fun hasLocationPermission() =
        granted(Manifest.permission.ACCESS_COARSE_LOCATION) || granted(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Safe to call from the io thread, because the toast is posted to the UI thread. The message
     * falls back to a generic error word when the throwable has none.
     */
    private fun showFailure(error: Throwable) = runOnUiThread {
        Toast.makeText(this, error.message ?: uiText("خطا", "Error"), Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeIntent(intent)
        // Asks only on a fresh create and only on API 33+, so recreating the activity does not ask
        // again. The result, code 803, is not handled below.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 803)
        }
        showMode()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new intent rather than the launch one.
        setIntent(intent)
        takeIntent(intent)
        // onPageFinished hands the new chat id to the page; the native home opens it once the chats arrive.
        web?.loadUrl(root.toString()) ?: pendingNotificationChatId?.let { showHome("") }
    }

    /**
     * Reads the notification extras. A call id additionally wakes the screen over the lock screen
     * and starts the ring, which stopCallRing or endWebCall must later stop.
     */
    private fun takeIntent(intent: Intent) {
        pendingNotificationChatId = intent.getStringExtra("open_chat_id")
        val callId = intent.getStringExtra("open_call_id") ?: return
        showOverLockScreen(true)
        ringingCallId = callId
        IncomingCallAudio.start(this, callId)
    }

    /**
     * Before API 27 the same effect comes from window flags, which are added or cleared to match
     * show.
     */
    private fun showOverLockScreen(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ApiCompat.setShowWhenLocked(this, show)
            ApiCompat.setTurnScreenOn(this, show)
        } else {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (show) window.addFlags(flags) else window.clearFlags(flags)
        }
    }

    /**
     * Stops the ring and clears the id, so a second call does nothing.
     */
    private fun stopCallRing() {
        ringingCallId?.let { IncomingCallAudio.stop(this, it) }
        ringingCallId = null
    }

    /**
     * Called on create and after the settings dialog saves.
     */
    private fun showMode() {
        // Each showing replaces the screen, so an earlier WebView goes in both modes.
        web?.destroy()
        web = null
        if (prefs.getString("ui_mode", "web") == "native") showHome("") else showWeb()
        // Rebuilds the options menu, so its Settings label matches the language just saved.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, uiText("تنظیمات", "Settings"))
        return true
    }

    /**
     * Item id 1 is the only item added in onCreateOptionsMenu; anything else goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != 1) return super.onOptionsItemSelected(item)
        showSettings(null)
        return true
    }

    // ---- Web mode ----

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun showWeb() {
        // root is re-read from api.baseUrl on every web showing, so a server address saved in
        // settings takes effect.
        root = Uri.parse(api.baseUrl)
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // Lets the page start audio and video without a user tap.
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.webViewClient = OpenWebAppInWebViewClient(root, this)
        view.webChromeClient = WebAppChromeClient(this, root)
        // Registered before the first loadUrl, so the first page already sees window.EPTAndroid.
        view.addJavascriptInterface(WebBridge(), "EPTAndroid")
        setContentView(view)
        web = view
        view.loadUrl(root.toString())
    }

    /**
     * Does nothing in native mode, where web is null. The script's result is ignored.
     */
    private fun runScript(script: String) = runOnUiThread { web?.evaluateJavascript(script, null) }

    /**
     * JSONObject.quote turns the authority and the token into quoted JavaScript string literals,
     * so their characters cannot break out of the script. The fetch failure is swallowed inside
     * the page.
     */
    fun installWebViewPushHook(v: WebView, authority: String, token: String) {
        // Once per document, and only on the app's own https host, so the page's session cookie
        // goes with the token.
        v.evaluateJavascript(
            "(function(){if(window.__eptPushHook||location.protocol!=='https:'||" +
                "location.host.toLowerCase()!==${JSONObject.quote(authority.lowercase())})return;window.__eptPushHook=true;" +
                "fetch('/api/push/android',{method:'POST',credentials:'include',headers:{'Content-Type':'application/json'}," +
                "body:JSON.stringify({token:${JSONObject.quote(token)}})}).catch(function(){})})()",
            null
        )
    }

    /**
     * Does nothing unless a fullscreen view is showing. It restores the system UI flags saved in
     * oldSystemUiVisibility and tells the WebView the custom view is gone.
     */
    fun hideWebFullscreen() {
        val view = webFullscreenView ?: return
        (window.decorView as ViewGroup).removeView(view)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = oldSystemUiVisibility
        webFullscreenCallback?.onCustomViewHidden()
        webFullscreenView = null
        webFullscreenCallback = null
    }

    /**
     * Runs again whenever the page marks or keeps a call, and after request 805 is granted.
     * Example: a video call needs RECORD_AUDIO and CAMERA, while a voice call needs RECORD_AUDIO
     * only.
     */
    fun startWebCallIfPermitted() {
        if (!webCall) return
        val needed = listOf(Manifest.permission.RECORD_AUDIO) + if (webCallVideo) listOf(Manifest.permission.CAMERA) else emptyList()
        // The page's own media request asks for what is missing; its result comes back here.
        if (!needed.all(::granted)) return
        // Saving only on the first run keeps repeated calls from recording MODE_IN_COMMUNICATION
        // as the mode to restore.
        if (!webCallRunning) {
            savedAudioMode = audio.mode
            @Suppress("DEPRECATION")
            savedSpeaker = audio.isSpeakerphoneOn
        }
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        val intent = Intent(this, EptCallService::class.java).putExtra("video", webCallVideo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiCompat.startForegroundService(this, intent)
        else startService(intent)
        webCallRunning = true
    }

    /**
     * The ring and the lock-screen display are undone even when no call was running. Audio and the
     * service are touched only after a running call.
     */
    private fun endWebCall() {
        stopCallRing()
        showOverLockScreen(false)
        webCall = false
        if (!webCallRunning) return
        webCallRunning = false
        stopService(Intent(this, EptCallService::class.java))
        audio.mode = savedAudioMode
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = savedSpeaker
    }

    /**
     * The contacts query runs on io. A failing query is swallowed, and whatever was collected,
     * possibly an empty list, is still sent.
     */
    private fun sendContacts() = onIo {
        val contacts = JSONArray()
        runCatching {
            contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use {
                while (it.moveToNext()) contacts.put(JSONObject().put("name", it.getString(0).orEmpty()).put("phone", it.getString(1).orEmpty()))
            }
        }
        answerContacts(contacts)
    }

    /**
     * The array is passed as one JSON string literal, so the page receives a string that it has to
     * parse.
     */
    private fun answerContacts(contacts: JSONArray) =
        runScript("window.EPTAndroidOnContacts&&window.EPTAndroidOnContacts(${JSONObject.quote(contacts.toString())})")

    /**
     * Example: voiceDone(false, "x") calls the page hook with (false,"x"). A null message leaves
     * only (true) or (false).
     */
    private fun voiceDone(ok: Boolean, message: String?) =
        runScript("window.__EPTNativeVoiceDone&&window.__EPTNativeVoiceDone($ok${message?.let { "," + JSONObject.quote(it) } ?: ""})")

    private fun stopRecorder() {
        // stop can throw, for example when nothing was recorded; the failure is dropped so that
        // release always runs.
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
    }

    /**
     * The object the page reaches as window.EPTAndroid. Calls arrive on a WebView thread, so each
     * one moves to the UI thread; a call that carries another token than webBridgeToken does
     * nothing.
     */
    inner class WebBridge {
        /**
         * A mismatched token drops the call silently. A matching one runs the block on the UI
         * thread.
         */
        private fun withToken(token: String, block: () -> Unit) {
            if (token == webBridgeToken) runOnUiThread(block)
        }

        @JavascriptInterface
        fun setAndroidNotificationTone(token: String, style: String) = withToken(token) {
            // A style is stored only when EptMessageSounds.valid accepts it.
            if (EptMessageSounds.valid(style)) prefs.edit().putString("message_tone_style", style).apply()
        }

        @JavascriptInterface
        fun choosePhoneContacts() = runOnUiThread {
            if (granted(Manifest.permission.READ_CONTACTS)) sendContacts()
            else ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.READ_CONTACTS), 808)
        }

        @JavascriptInterface
        fun pickSingleContact() = runOnUiThread {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), 809)
        }

        @JavascriptInterface
        fun markStoryPicker(token: String) = withToken(token) { storyPickerRequested = true }

        @JavascriptInterface
        fun markWebCall(token: String, video: Boolean) = withToken(token) {
            // A marked call is no longer ringing, so the ring stops before the call is set up.
            stopCallRing()
            webCall = true
            webCallVideo = video
            startWebCallIfPermitted()
        }

        @JavascriptInterface
        fun keepWebCall(token: String) = withToken(token) { startWebCallIfPermitted() }

        @JavascriptInterface
        fun setWebCallSpeaker(token: String, speaker: Boolean) = withToken(token) {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = speaker
        }

        @JavascriptInterface
        fun endWebCall(token: String) = withToken(token) { this@MainActivity.endWebCall() }

        @JavascriptInterface
        fun startNativeVoice(token: String, chatId: String) = withToken(token) {
            stopRecorder()
            if (!granted(Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.RECORD_AUDIO), 806)
                voiceDone(false, uiText("اجازهٔ میکروفون لازم است", "Microphone access is needed"))
                return@withToken
            }
            // Named by the current time in milliseconds in the cache directory.
            val file = File(cacheDir, "ept-voice-${System.currentTimeMillis()}.m4a")
            runCatching {
                @Suppress("DEPRECATION")
                val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ApiCompat.mediaRecorder(this@MainActivity) else MediaRecorder()
                recorder = next
                // MediaRecorder requires this order: source, format, encoder, output file,
                // prepare, start. Reordering makes it throw.
                next.setAudioSource(MediaRecorder.AudioSource.MIC)
                next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                next.setOutputFile(file.path)
                next.prepare()
                next.start()
                // The file and chat are remembered only after start succeeds, so a failed start
                // leaves nothing to upload.
                voiceFile = file
                voiceChatId = chatId
            }.onFailure {
                // On failure the recorder is released and the page gets the failure message.
                stopRecorder()
                voiceDone(false, it.message ?: uiText("ضبط صدا ممکن نشد", "Could not record"))
            }
        }

        @JavascriptInterface
        fun stopNativeVoice(token: String, chatId: String) = withToken(token) {
            // The recording ends before its file is read, and both fields are cleared in every
            // case, so a second stop finds nothing.
            stopRecorder()
            val file = voiceFile
            val recordedChat = voiceChatId
            voiceFile = null
            voiceChatId = null
            // Example: recording for chat A and stopping for chat B deletes the file and reports
            // failure, with no upload.
            if (file == null || recordedChat != chatId) {
                file?.delete()
                voiceDone(false, uiText("ضبطی برای این گفتگو در جریان نیست", "No recording for this chat"))
                return@withToken
            }
            // The cookies are read on the UI thread before the io hop. They are handed to api so
            // the upload carries the same cookies as the page.
            val cookies = CookieManager.getInstance().getCookie(root.toString())
            onIo {
                runCatching {
                    if (!cookies.isNullOrBlank()) api.importWebCookies(cookies)
                    api.uploadFile("/api/chats/$chatId/files", file, "audio/mp4")
                }.onSuccess { voiceDone(true, null) }.onFailure { voiceDone(false, it.message) }
                // The cache file is deleted after the upload, whether it succeeded or failed.
                file.delete()
            }
        }

        @JavascriptInterface
        fun cancelNativeVoice(token: String) = withToken(token) {
            // Discards the recording and its file, and reports the cancel to the page as a
            // failure.
            stopRecorder()
            voiceFile?.delete()
            voiceFile = null
            voiceChatId = null
            voiceDone(false, "ضبط لغو شد")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as from a cancelled request, counts as not granted.
        val all = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            807 -> {
                // Uses hasLocationPermission rather than all, so coarse location alone still lets
                // the page use geolocation. The last argument, false, means the answer is not
                // remembered.
                webGeoCallback?.invoke(webGeoOrigin.orEmpty(), hasLocationPermission(), false)
                webGeoCallback = null
                webGeoOrigin = null
            }
            // The parked page request is taken and cleared first, so it is answered exactly once.
            805 -> {
                val request = webPermissionRequest
                webPermissionRequest = null
                if (all) {
                    request?.grant(webPermissionResources)
                    startWebCallIfPermitted()
                } else {
                    request?.deny()
                }
                webPermissionResources = emptyArray()
            }
            // The page always gets an answer: the contacts, or an empty array when refused.
            808 -> if (all) sendContacts() else answerContacts(JSONArray())
            // Retries live sharing for the chat remembered by startLiveLocation, but only if some
            // location permission is now granted.
            810 -> liveLocationChatId?.let { if (hasLocationPermission()) startLiveLocation(it) }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            804 -> {
                val capture = pendingCaptureUri
                val clip = data?.clipData
                // Checked in order: cancelled gives null, then a multi-select clip, then a single
                // Uri, then a camera capture. The capture counts only if its cache file is
                // non-empty.
                val picked = when {
                    resultCode != RESULT_OK -> null
                    clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                    data?.data != null -> arrayOf(data.data!!)
                    // The camera wrote into the cache file behind the FileProvider Uri.
                    capture != null && File(cacheDir, capture.lastPathSegment.orEmpty()).length() > 0 -> arrayOf(capture)
                    else -> null
                }
                // Called even with null, which tells the page nothing was chosen. Clearing the
                // callback afterwards keeps it from being answered twice.
                webFileChooser?.onReceiveValue(picked)
                webFileChooser = null
                pendingCaptureUri = null
            }
            // The picked contact row is read for name and number and sent to the page as two
            // quoted strings. Empty values become "".
            809 -> if (resultCode == RESULT_OK) data?.data?.let { uri ->
                contentResolver.query(uri, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use {
                    if (it.moveToFirst()) runScript(
                        "window.EPTAndroidOnSingleContact&&window.EPTAndroidOnSingleContact(" +
                            "${JSONObject.quote(it.getString(0).orEmpty())},${JSONObject.quote(it.getString(1).orEmpty())})"
                    )
                }
            }
        }
    }

    // ---- Native mode ----

    /**
     * The settings and sign-in dialog; message is a failure to show in it when it opens.
     */
    private fun showSettings(message: String?) {
        // The order is fixed: 0 server, 1 phone, 2 password, 3 country, 4 device login id, 5
        // proof, 6 email code, 7 cookie. The indexes below rely on it.
        val fields = listOf(
            uiText("نشانی سرور", "Server address") to api.baseUrl,
            uiText("شماره تلفن", "Phone") to "",
            uiText("رمز عبور", "Password") to "",
            uiText("کد کشور", "Country") to "",
            uiText("شناسه ورود دستگاه", "Device login id") to "",
            uiText("رمز ورود دستگاه", "Device login proof") to "",
            uiText("کد ایمیل", "Email code") to "",
            uiText("کوکی نشست وب", "Web session cookie") to ""
        ).map { (hint, value) -> EditText(this).apply { this.hint = hint; setText(value) } }
        fields[2].inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The tag lets handleDialogShow find this TextView from the dialog's view tree.
        val status = TextView(this).apply { tag = STATUS_TAG; text = message.orEmpty() }
        val box = CheckBox(this).apply {
            text = uiText("صفحه‌های بومی", "Native screens")
            isChecked = prefs.getString("ui_mode", "web") == "native"
        }
        val languages = listOf("fa", "en")
        val language = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, languages)
            // A stored language that is not in the list gives index -1, which is raised to 0,
            // "fa".
            setSelection(languages.indexOf(prefs.getString("ui_language", "fa")).coerceAtLeast(0))
        }
        val styles = EptMessageSounds.accepted.toList()
        val style = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, styles)
            setSelection(styles.indexOf(EptMessageSounds.selected(this@MainActivity)))
            onItemSelectedListener = ToneStyleSelectedListener(prefs, this@MainActivity)
        }
        // Each label is paired with the number of seconds that ToneOptionSelectedListener gets.
        val toneOptions = listOf(uiText("۳ ثانیه", "3 seconds") to 3, uiText("۵ ثانیه", "5 seconds") to 5, uiText("۱۰ ثانیه", "10 seconds") to 10)
        val duration = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, toneOptions.map { it.first })
            // Example: a stored 10 selects the third entry. A value not offered, such as 7, falls
            // back to the first entry, 3 seconds.
            setSelection(toneOptions.indexOfFirst { it.second == prefs.getInt("message_tone_seconds", 3) }.coerceAtLeast(0))
            onItemSelectedListener = ToneOptionSelectedListener(prefs, toneOptions)
        }
        // Layout order: status line, the eight fields, then the native checkbox, language, tone
        // style and duration.
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 0)
            addView(status)
            fields.forEach(::addView)
            listOf(box, language, style, duration).forEach(::addView)
        }
        // Save and Preview get real click handlers in handleDialogShow after the dialog shows.
        // Replacing them this way stops those buttons from dismissing on their own, while Close
        // keeps the default dismiss.
        val dialog = AlertDialog.Builder(this)
            .setTitle(uiText("تنظیمات و ورود", "Settings and sign-in"))
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton(uiText("ذخیره", "Save"), null)
            .setNeutralButton(uiText("پیش‌نمایش", "Preview"), null)
            .setNegativeButton(uiText("بستن", "Close"), null)
            .create()
        dialog.setOnShowListener(
            SettingsDialogShowListener(dialog, fields[0], this, fields[1], box, fields[2], fields[3], fields[4], fields[5], language, fields[6], fields[7])
        )
        // Any playing preview stops however the dialog closes.
        dialog.setOnDismissListener { stopMessageTonePreview() }
        dialog.show()
    }

    /**
     * Stops any earlier preview first, so only one tone plays. A sound that cannot be created ends
     * here silently.
     */
    fun playMessageTonePreview() {
        stopMessageTonePreview()
        val tone = MediaPlayer.create(this, EptMessageSounds.resource(this, EptMessageSounds.selected(this))) ?: return
        tone.isLooping = true
        tone.start()
        tonePreview = tone
        // Example: message_tone_seconds 5 schedules the stop after 5000 ms. The tone loops until
        // then.
        handler.postDelayed(stopTonePreview, prefs.getInt("message_tone_seconds", 3) * 1000L)
    }

    fun stopMessageTonePreview() {
        // Cancels the pending timer, so an old timer cannot cut short a preview started later.
        handler.removeCallbacks(stopTonePreview)
        tonePreview?.let { runCatching { it.stop() }; it.release() }
        tonePreview = null
    }

    /**
     * Shows a search box and a loading row at once, then fills the rows from the io thread. query
     * restores an earlier search when coming back from a chat.
     */
    private fun showHome(query: String) {
        val search = EditText(this).apply { hint = uiText("جست‌وجوی گفتگو", "Search chats"); setText(query) }
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        rows.addView(TextView(this).apply { text = uiText("در حال بارگذاری…", "Loading…") })
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(ScrollView(this@MainActivity).apply { addView(rows) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        onIo {
            runCatching { repository.chats() }.onSuccess { chats ->
                runOnUiThread {
                    // Uses the text in the box now, so anything typed while loading is applied.
                    renderHomeSearch(search, rows, chats, this, search.text.toString())
                    // The watcher is added only after chats arrive, because it filters that list.
                    search.addTextChangedListener(HomeSearchWatcher(search, rows, chats, this))
                    // A chat from a notification opens once and is then forgotten. If no chat
                    // matches, the id stays pending.
                    chats.firstOrNull { it.id == pendingNotificationChatId }?.let { pendingNotificationChatId = null; openChat(it, "") }
                }
                // The session is good now, so the push token goes with it; a failure stays quiet.
                webPushToken?.let { token -> runCatching { api.request("/api/push/android", JSONObject().put("token", token)) } }
            }.onFailure { error ->
                // Without a session (401) or a reachable server, the sign-in dialog opens.
                runOnUiThread {
                    rows.removeAllViews()
                    // rows keeps the error text while the settings dialog opens over it.
                    rows.addView(TextView(this).apply { text = error.message })
                    showSettings(error.message)
                }
            }
        }
    }

    /**
     * query is carried along only so that Back can rebuild the home screen with the same search.
     */
    private fun openChat(chat: EptChat, query: String) {
        val messages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun button(label: String, click: () -> Unit) = Button(this).apply { text = label; setOnClickListener { click() } }
        val actions = LinearLayout(this).apply {
            addView(button(uiText("بازگشت", "Back")) { showHome(query) })
            addView(button(uiText("تماس صوتی", "Voice call")) { startCall(chat, false) })
            addView(button(uiText("تماس تصویری", "Video call")) { startCall(chat, true) })
            addView(button(uiText("موقعیت زنده", "Live location")) { startLiveLocation(chat.id) })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@MainActivity).apply { text = chat.title; textSize = 20f })
            addView(actions)
            addView(ScrollView(this@MainActivity).apply { addView(messages) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        onIo {
            // Messages are added in the order the repository returns them. A failure only shows a
            // toast.
            runCatching { repository.messages(chat.id) }.onSuccess { list ->
                runOnUiThread { list.forEach { messages.addView(messageRow(it)) } }
            }.onFailure(::showFailure)
        }
    }

    private fun messageRow(message: EptMessage) = TextView(this).apply {
        setPadding(24, 16, 24, 16)
        text = buildString {
            append(message.senderName).append(": ")
            // A deleted message shows only the deleted label. Otherwise it shows the text, or the
            // file name when there is no text, or nothing.
            append(if (message.deletedAt != null) uiText("پیام حذف شد", "Message deleted") else message.text ?: message.fileName.orEmpty())
            if (message.editedAt != null) append(uiText(" (ویرایش‌شده)", " (edited)"))
            // Example: two reactions give a second line such as "👍 3 ❤ 1".
            if (message.reactions.isNotEmpty()) append("\n").append(message.reactions.joinToString(" ") { "${it.emoji} ${it.count}" })
        }
        // Only rows with a file can be tapped.
        if (message.hasFile) setOnClickListener { openFile(message) }
    }

    private fun openFile(message: EptMessage) = onIo {
        // File(...).name keeps just the last path segment, so the name cannot leave cacheDir.
        // Example: "a/b.pdf" becomes "b.pdf". With no name, "file-<id>" is used.
        val file = File(cacheDir, File(message.fileName ?: "file-${message.id}").name)
        runCatching {
            api.downloadFile("/api/chats/${message.chatId}/messages/${message.id}/file", file)
            runOnUiThread {
                runCatching {
                    // The authority must match the app's FileProvider, "<package>.files". The read
                    // grant lets the viewing app open the Uri.
                    val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, message.mime ?: "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }.onFailure(::showFailure)
            }
        }.onFailure(::showFailure)
    }

    /**
     * CallActivity gets the chat id, the video flag and the chat title as name.
     */
    private fun startCall(chat: EptChat, video: Boolean) = startActivity(
        Intent(this, CallActivity::class.java).putExtra("chatId", chat.id).putExtra("video", video).putExtra("name", chat.title)
    )

    /**
     * Without permission it remembers the chat and asks (810). The result handler calls back into
     * this method.
     */
    private fun startLiveLocation(chatId: String) {
        if (!hasLocationPermission()) {
            liveLocationChatId = chatId
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 810
            )
            return
        }
        AlertDialog.Builder(this)
            .setTitle(uiText("اشتراک موقعیت زنده", "Share live location"))
            .setItems(arrayOf(uiText("۱۵ دقیقه", "15 minutes"), uiText("۶۰ دقیقه", "60 minutes"))) { _, which ->
                val minutes = if (which == 0) 15 else 60
                // The message is sent first. Its id and the chat go to beginLiveLocation only on
                // success.
                onIo {
                    runCatching { repository.sendMessage(chatId, "📍 موقعیت زنده ($minutes دقیقه)…") }
                        .onSuccess { runOnUiThread { beginLiveLocation(chatId, it.id, minutes) } }
                        .onFailure(::showFailure)
                }
            }
            .show()
    }

    @SuppressLint("MissingPermission")
    private fun beginLiveLocation(chatId: String, messageId: Long, minutes: Int) {
        // Removes any earlier listener, so only one sharing session runs.
        stopLiveLocation(false)
        // Example: 15 minutes sets the deadline 900,000 ms from now.
        liveLocationDeadline = System.currentTimeMillis() + minutes * 60_000L
        val listener = LiveLocationListener(this, Ref.LongRef(), chatId, messageId, minutes)
        // Fine permission selects GPS. Coarse only falls back to the network provider.
        val provider = if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        // Asks for updates at most every 10 seconds, with no minimum distance.
        getSystemService(LocationManager::class.java).requestLocationUpdates(provider, 10_000L, 0f, listener)
        liveLocationListener = listener
    }

    fun stopLiveLocation(expired: Boolean) {
        liveLocationListener?.let { getSystemService(LocationManager::class.java).removeUpdates(it) }
        liveLocationListener = null
        // expired only decides whether the user sees the ended toast.
        if (expired) Toast.makeText(this, uiText("اشتراک موقعیت زنده پایان یافت", "Live location sharing ended"), Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        // Releases the call audio, recorder, location updates and preview before the executor
        // goes.
        endWebCall()
        stopRecorder()
        stopLiveLocation(false)
        stopMessageTonePreview()
        // Already queued io tasks still run after shutdown, but new onIo calls are rejected.
        io.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val STATUS_TAG = "settings_status"

        /**
         * https on the root's authority stays in the WebView; anything else opens outside the app.
         */
        fun routeExternalMainFrame(root: Uri, activity: MainActivity, uri: Uri): Boolean {
            // Example: an http link on the same host, or an https link on another host, opens
            // outside. The host comparison ignores case.
            if (uri.scheme == "https" && uri.authority.equals(root.authority, ignoreCase = true)) return false
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            return true
        }

        /**
         * Sets up the settings dialog buttons once it is showing. The field views are read only
         * when Save is pressed.
         */
        fun handleDialogShow(
            dialog: AlertDialog,
            serverText: EditText,
            activity: MainActivity,
            phoneText: EditText,
            nativeBox: CheckBox,
            passwordText: EditText,
            countryText: EditText,
            loginIdText: EditText,
            proofText: EditText,
            languageSpinner: Spinner,
            codeText: EditText,
            cookieText: EditText,
            shownDialog: DialogInterface
        ) {
            // May be null, and every status update below is skipped in that case.
            val status = dialog.window?.decorView?.findViewWithTag<TextView>(STATUS_TAG)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { activity.playMessageTonePreview() }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val phone = phoneText.text.toString().trim()
                val password = passwordText.text.toString()
                // A phone without a password, or the reverse, keeps the dialog open.
                if (phone.isEmpty() != password.isEmpty()) {
                    (if (phone.isEmpty()) phoneText else passwordText).error = activity.uiText("این بخش لازم است", "This field is required")
                    // Returning here keeps the dialog open with the error on the empty field.
                    return@setOnClickListener
                }
                val server = serverText.text.toString().trim()
                // A blank server field keeps the current address. The change applies before any
                // request below.
                if (server.isNotEmpty()) activity.api.baseUrl = server
                val country = countryText.text.toString().trim()
                val loginId = loginIdText.text.toString().trim()
                val proof = proofText.text.toString().trim()
                val code = codeText.text.toString().trim()
                val cookie = cookieText.text.toString().trim()
                status?.text = activity.uiText("در حال ارسال…", "Sending…")
                activity.onIo {
                    runCatching {
                        if (cookie.isNotEmpty()) activity.api.importWebCookies(cookie)
                        // Example: a login id plus an email code completes the device login and
                        // gives null. A phone alone logs in and may return a deviceLogin object.
                        // With neither, no request is sent and null is returned.
                        when {
                            loginId.isNotEmpty() && code.isNotEmpty() -> {
                                activity.api.completeEmailDeviceLogin(loginId, proof, code)
                                null
                            }
                            phone.isNotEmpty() -> activity.api.login(phone, password, country).optJSONObject("deviceLogin")
                            else -> null
                        }
                    }.onSuccess { deviceLogin ->
                        activity.runOnUiThread {
                            // A deviceLogin response keeps the dialog open, fills the id and proof
                            // and waits for the email code. A second Save then takes the first
                            // when branch.
                            if (deviceLogin != null) {
                                loginIdText.setText(deviceLogin.optString("id"))
                                proofText.setText(deviceLogin.optString("proof"))
                                status?.text = activity.uiText("کدی که به ایمیل شما فرستاده شد را وارد کنید.", "Enter the code sent to your email.")
                                codeText.requestFocus()
                            } else {
                                // Mode and language are saved only after a sign-in step returns no
                                // pending device login, or when nothing was sent.
                                activity.prefs.edit()
                                    .putString("ui_mode", if (nativeBox.isChecked) "native" else "web")
                                    .putString("ui_language", languageSpinner.selectedItem?.toString() ?: "fa")
                                    .apply()
                                shownDialog.dismiss()
                                // Rebuilds the screen in the mode just saved.
                                activity.showMode()
                            }
                        }
                    }.onFailure { error -> activity.runOnUiThread { status?.text = error.message } }
                }
            }
        }

        /**
         * Called on first load and, through HomeSearchWatcher, as the search text changes. Each
         * call clears and rebuilds all rows.
         */
        fun renderHomeSearch(search: EditText, rows: LinearLayout, list: List<EptChat>, activity: MainActivity, query: String) {
            rows.removeAllViews()
            // The query is trimmed and matched case-insensitively anywhere in the title. Example:
            // " ab " matches "Lab notes".
            val matches = list.filter { it.title.contains(query.trim(), ignoreCase = true) }
            if (matches.isEmpty()) rows.addView(TextView(activity).apply { text = activity.uiText("گفتگویی پیدا نشد", "No chats found") })
            matches.forEach { chat ->
                rows.addView(TextView(activity).apply {
                    tag = chat
                    setPadding(24, 24, 24, 24)
                    text = chat.title + (chat.lastText?.let { "\n$it" } ?: "")
                    // Each row's listener keeps the current query, so opening a chat and going
                    // Back restores this search.
                    setOnClickListener(HomeRowClickListener(activity, query, search, rows, list))
                })
            }
        }

        fun handleRowsClick(activity: MainActivity, query: String, search: EditText, rows: LinearLayout, chats: List<*>, view: View) {
            // Views without an EptChat tag are ignored.
            val chat = view.tag as? EptChat ?: return
            activity.openChat(chat, query)
        }
    }
}
