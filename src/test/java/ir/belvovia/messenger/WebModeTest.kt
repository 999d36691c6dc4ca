/*
 * Tests MainActivity's web mode against the stub server that ServerTest starts before each test.
 * Each test launches the activity, reaches its private WebView and the clients set on it through
 * shadows and reflection, and calls client callbacks directly. It then checks the started intents,
 * the window flags and the activity fields that hold a pending callback or request. Permission
 * flows grant the permission in the shadow application and then deliver onRequestPermissionsResult
 * by hand.
 */
package ir.belvovia.messenger

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * setup() takes the activity through create, start and resume. A null intent makes Robolectric use
 * a default intent for MainActivity.
 */
fun launchMain(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
/**
 * Reads the private field "web" by reflection, so renaming that field makes every test here throw
 * NoSuchFieldException.
 */
val MainActivity.page get() = field("web") as WebView
/**
 * The chrome client that the activity installed, as recorded by the WebView shadow.
 */
val MainActivity.chrome: WebChromeClient get() = shadowOf(page).webChromeClient

/** What a page's file input that accepts images hands the chooser. */
fun imageChooser(mode: Int, capture: Boolean = false) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = mode
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = capture
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent()
}

class WebModeTest : ServerTest() {
    /**
     * The WebView must load exactly server.url, with no path added, and must have the JavaScript
     * interface registered under the name EPTAndroid.
     */
    @Test fun rootLoadsWithBothClientsAndTheBridge() {
        val page = launchMain().page
        assertEquals(server.url, shadowOf(page).lastLoadedUrl)
        assertTrue(shadowOf(page).webViewClient is OpenWebAppInWebViewClient)
        assertTrue(shadowOf(page).webChromeClient is WebAppChromeClient)
        assertTrue(shadowOf(page).getJavascriptInterface("EPTAndroid") is MainActivity.WebBridge)
        assertTrue(page.settings.javaScriptEnabled && page.settings.domStorageEnabled && !page.settings.mediaPlaybackRequiresUserGesture)
    }

    @Test fun onlyTheAppsOwnHostStaysInside() {
        val activity = launchMain()
        // The host is given in a different case ("LocalHost"), so the app's host must match
        // regardless of case; false keeps the page inside the WebView, and no activity may be
        // started.
        val client = shadowOf(activity.page).webViewClient
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(activity.page, server.url.replace("localhost", "LocalHost") + "/chat"))
        assertNull(shadowOf(activity).nextStartedActivity)
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(activity.page, "https://example.org/x"))
        assertEquals(Uri.parse("https://example.org/x"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test fun fullscreenShownThenHidden() {
        val activity = launchMain()
        val video = View(activity)
        var hidden = false
        // The lambda is the CustomViewCallback, which the activity must call when the fullscreen
        // view is hidden.
        activity.chrome.onShowCustomView(video) { hidden = true }
        assertSame(activity.window.decorView, video.parent)
        activity.chrome.onHideCustomView()
        // Hiding must call the callback, detach the video view, clear webFullscreenView and reset
        // the decor view's system UI flags to 0.
        assertTrue(hidden && video.parent == null && activity.webFullscreenView == null)
        @Suppress("DEPRECATION")
        assertEquals(0, activity.window.decorView.systemUiVisibility)
    }

    @Test fun geolocationIsParkedForTheRootAndRefusedElsewhere() {
        val activity = launchMain()
        val answers = mutableListOf<String>()
        // Each answer is recorded as "origin allow retain", so the order of the calls and their
        // arguments can be compared in one list.
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers += "$origin $allow $retain" }
        activity.chrome.onGeolocationPermissionsShowPrompt("https://example.org", callback)
        activity.chrome.onGeolocationPermissionsShowPrompt(server.url, callback)
        // 0 in the grant array is PERMISSION_GRANTED, and the shadow application grants the
        // permission as well.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(807, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        // The foreign origin is refused at once, so it comes first; the server's own origin is
        // answered only after the permission result, and it is never retained.
        assertEquals(listOf("https://example.org false false", "${server.url} true false"), answers)
        assertNull(activity.webGeoCallback)
    }

    @Test fun mediaRequestIsParkedThenGranted() {
        val activity = launchMain()
        var granted: List<String>? = null
        // deny records an empty list, so a denial can be told apart from no answer, which leaves
        // the value null.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(server.url)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        }
        activity.chrome.onPermissionRequest(request)
        // The request is held in webPermissionRequest until the permission result arrives;
        // afterwards the field must be cleared.
        assertSame(request, activity.webPermissionRequest)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(805, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
        assertNull(activity.webPermissionRequest)
    }

    @Test fun fileChooserResults() {
        val activity = launchMain()
        // Registers a camera activity for ACTION_IMAGE_CAPTURE, so the capture-enabled chooser can
        // resolve an image-capture intent.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val results = mutableListOf<List<Uri>?>()
        // Opens a multi-select chooser and delivers a result with request code 804. Each callback
        // appends its URIs, or null, to results.
        fun choose(resultCode: Int, data: Intent?) {
            activity.chrome.onShowFileChooser(activity.page, { results += it?.toList() }, imageChooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE))
            shadowOf(activity).callOnActivityResult(804, resultCode, data)
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // Two picked items arrive through ClipData with no single data URI and must reach the page
        // as [one, two].
        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        activity.chrome.onShowFileChooser(activity.page, { results += it?.toList() }, imageChooser(WebChromeClient.FileChooserParams.MODE_OPEN, capture = true))
        // The capture chooser sets pendingCaptureUri. The test writes three bytes to the cache-dir
        // file named by its last path segment, then returns RESULT_OK with no data intent, which
        // must yield that URI.
        val capture = activity.pendingCaptureUri!!
        File(activity.cacheDir, capture.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).callOnActivityResult(804, Activity.RESULT_OK, null)
        // A cancelled chooser must call back with null.
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(one, two), listOf(capture), null), results)
        assertNull(activity.webFileChooser)
    }

    /**
     * Seeds a stored push token and launches with an open_chat_id extra. A fake WebView records
     * each evaluated script instead of running it.
     */
    @Test fun notificationChatIdAndPushTokenReachThePage() {
        prefs.edit().putString("pending_fcm", "push-token-1").commit()
        val activity = launchMain(Intent(app, MainActivity::class.java).putExtra("open_chat_id", "c1"))
        val scripts = mutableListOf<String>()
        val page = object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }
        }
        shadowOf(activity.page).webViewClient.onPageFinished(page, server.url + "/")
        // The chat id must appear JSON-quoted after the key in the script.
        assertTrue(scripts.any { "'ept_open_chat_after_login',\"c1\"" in it })
        assertTrue(scripts.any { "/api/push/android" in it && "\"push-token-1\"" in it })
        shadowOf(activity.page).webViewClient.onPageFinished(page, server.url + "/")
        // A second page finish must not run the open-chat script again. The push script is not
        // counted here.
        assertEquals(1, scripts.count { "ept_open_chat_after_login',\"" in it })
    }

    @Test fun callIdShowsOverTheLockScreenAndRings() {
        val activity = launchMain(Intent(app, MainActivity::class.java).putExtra("open_call_id", "call-9"))
        // An open_call_id extra must show the activity over the lock screen, turn the screen on
        // and start ringing for that call id.
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        assertEquals("call-9", IncomingCallAudio.field("playingCallId"))
        // endWebCall takes the token that the activity holds in webBridgeToken. idle() runs any
        // main-looper work the call posted before the flags are checked.
        activity.WebBridge().endWebCall(activity.webBridgeToken)
        idle()
        assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
    }
}
