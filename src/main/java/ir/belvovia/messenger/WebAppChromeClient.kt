/*
 * Bridges the page in the WebView to device features: it draws a video poster, moves fullscreen
 * video into the window's decor view, answers geolocation and camera/microphone requests, and
 * turns file inputs into gallery, document and camera intents. Location and media capture are
 * allowed only for https origins whose authority equals root's. When a runtime permission is still
 * missing, the WebView callback or request is parked on MainActivity fields and a permission
 * request starts. The file chooser parks its callback the same way and starts an activity for a
 * result, so the activity's result handlers finish each flow. Every new request first refuses any
 * older parked one.
 */
package ir.belvovia.messenger

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import java.io.File

/**
 * root is the only authority trusted for geolocation and media capture; all pending state is
 * written to activity fields, so this class keeps nothing besides these two references.
 */
class WebAppChromeClient(
    private val activity: MainActivity,
    private val root: Uri
) : WebChromeClient() {

            /**
             * Supplies the placeholder WebView shows before a video starts; a fresh 320x480 bitmap
             * is drawn on every call.
             */
            override fun getDefaultVideoPoster(): android.graphics.Bitmap? {
                val w = 320
                val h = 480
                val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                val canvas = android.graphics.Canvas(bmp)
                val bg = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                // The gradient runs diagonally from the top-left to the bottom-right corner, and
                // its three colours are spread evenly because the positions array is null.
                bg.shader = android.graphics.LinearGradient(
                    0f,
                    0f,
                    w.toFloat(),
                    h.toFloat(),
                    intArrayOf(
                        android.graphics.Color.rgb(17, 75, 129),
                        android.graphics.Color.rgb(9, 34, 73),
                        android.graphics.Color.rgb(4, 16, 35)
                    ),
                    null,
                    android.graphics.Shader.TileMode.CLAMP
                )
                canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bg)
                bg.shader = null
                val circle = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                circle.color = android.graphics.Color.argb(195, 34, 180, 232)
                // The rounded box spans x 105..215 and y 192..288, so its centre is (160, 240),
                // the middle of the 320x480 bitmap.
                canvas.drawRoundRect(105f, 192f, 215f, 288f, 26f, 26f, circle)
                val text = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                text.color = android.graphics.Color.WHITE
                text.textSize = 36f
                text.typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD)
                text.textAlign = android.graphics.Paint.Align.CENTER
                // Centre alignment puts the text at x 160; the baseline sits 14 px below the
                // middle, at 254, so the 36 px bold text sits roughly centred in the box.
                canvas.drawText("EPT", w / 2f, h / 2f + 14f, text)
                return bmp
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // Only one custom view is shown at a time: a second request is dismissed at once
                // through its own callback, and the current one stays in place.
                if (activity.webFullscreenView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                activity.webFullscreenView = view
                activity.webFullscreenCallback = callback
                // The current UI flags are saved before the lines below overwrite them, so the
                // pre-fullscreen state is still available afterwards.
                activity.oldSystemUiVisibility = activity.window.decorView.systemUiVisibility
                // A black background fills any area the video leaves uncovered.
                view.setBackgroundColor(Color.BLACK)
                (activity.window.decorView as ViewGroup).addView(
                    view,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                // Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe shows them
                // only briefly, and they hide again without these flags being cleared.
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }

            override fun onHideCustomView() {
                // Teardown happens on the activity, which holds the view, callback and saved flags
                // that onShowCustomView stored.
                activity.hideWebFullscreen()
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // The work is posted to the UI thread because it touches activity fields and may
                // start a permission request.
                activity.runOnUiThread {
                    // An origin that fails to parse is treated as untrusted instead of throwing.
                    val parsed = runCatching { origin.toUri() }.getOrNull()
                    // authority includes any port and user info, so an origin with a port matches
                    // only if root has the same port; only letter case is ignored.
                    val secureTrustedOrigin =
                        parsed != null &&
                            parsed.scheme == "https" &&
                            parsed.authority.equals(root.authority, ignoreCase = true)
                    if (!secureTrustedOrigin) {
                        // The arguments are origin, allow and retain; retain false means the
                        // answer is not remembered, so the page can ask again later.
                        callback.invoke(origin, false, false)
                        return@runOnUiThread
                    }
                    if (activity.hasLocationPermission()) {
                        callback.invoke(origin, true, false)
                    } else {
                        // A still-pending earlier prompt is refused before its callback is
                        // replaced, so WebView never waits on a dropped callback; orEmpty covers a
                        // stored origin that is null.
                        activity.webGeoCallback?.invoke(activity.webGeoOrigin.orEmpty(), false, false)
                        activity.webGeoCallback = callback
                        activity.webGeoOrigin = origin
                        // Both coarse and fine location are requested; the result comes back to
                        // the activity's permission callback under code 807, where webGeoCallback
                        // and webGeoOrigin are waiting.
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ),
                            807
                        )
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // An older unanswered chooser callback gets null, which cancels it, before this
                // callback replaces it.
                activity.webFileChooser?.onReceiveValue(null)
                activity.webFileChooser = callback
                // The story flag is read and cleared at once, so it affects only this one chooser.
                val storyAction = activity.storyPickerRequested
                activity.storyPickerRequested = false
                // Any exception goes to the catch, which cancels the chooser. One example is
                // FileProvider failing to resolve the authority.
                return try {
                    val accepted = params.acceptTypes
                    // All accept types are joined and lowercased so the substring checks find a
                    // type wherever it appears, e.g. ["IMAGE/png", "video/mp4"] becomes "image/png
                    // video/mp4".
                    val joinedTypes = accepted.joinToString(" ").lowercase()
                    val imagePicker = joinedTypes.contains("image/")
                    val mediaPicker =
                        imagePicker ||
                            joinedTypes.contains("video/")
                    // One entry can hold several types separated by commas, semicolons or spaces.
                    // Only image, video, audio and PDF types are kept, each once: "image/png,
                    // .pdf" gives ["image/png"] because the extension is dropped.
                    val requestedMimeTypes = accepted
                        .flatMap { type -> type.split(',', ';', ' ') }
                        .map { type -> type.trim().lowercase() }
                        .filter { type ->
                            type.startsWith("image/") ||
                                type.startsWith("video/") ||
                                type.startsWith("audio/") ||
                                type == "application/pdf"
                        }
                        .distinct()
                        .toTypedArray()
                    val genericMime = when {
                        imagePicker && joinedTypes.contains("video/") -> "*/*"
                        imagePicker -> "image/*"
                        joinedTypes.contains("video/") -> "video/*"
                        joinedTypes.contains("audio/") -> "audio/*"
                        else -> "*/*"
                    }
                    // True exactly when both images and video are accepted.
                    val needsDocumentPicker =
                        imagePicker && joinedTypes.contains("video/")
                    // A MediaStore collection exists only for image or video-only picks; audio and
                    // documents get none, so no ACTION_PICK is built for them.
                    val pickerUri = when {
                        joinedTypes.contains("video/") && !imagePicker -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        imagePicker || needsDocumentPicker -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        else -> null
                    }
                    val pickerIntent =
                        if (imagePicker || joinedTypes.contains("video/")) {
                            Intent(Intent.ACTION_GET_CONTENT).apply {
                                type = if (needsDocumentPicker) "*/*" else genericMime
                                putExtra(
                                    Intent.EXTRA_MIME_TYPES,
                                    if (needsDocumentPicker) {
                                        arrayOf("image/*", "video/*")
                                    } else {
                                        arrayOf(genericMime)
                                    }
                                )
                                setPackage("com.sec.android.gallery3d")
                                addCategory(Intent.CATEGORY_OPENABLE)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                        } else {
                            null
                        }
                    val galleryPickerIntent =
                        pickerUri?.let { uri ->
                            Intent(Intent.ACTION_PICK).setDataAndType(
                                uri,
                                if (needsDocumentPicker) "image/*" else genericMime
                            ).setPackage("com.sec.android.gallery3d")
                        }
                    // Order of preference: the gallery GET_CONTENT if that package can handle it,
                    // then the gallery ACTION_PICK (skipped for images plus video), otherwise the
                    // system document picker.
                    val contentIntent = when {
                        pickerIntent != null && pickerIntent.resolveActivity(activity.packageManager) != null -> {
                            pickerIntent
                        }
                        !needsDocumentPicker &&
                            galleryPickerIntent?.resolveActivity(activity.packageManager) != null -> {
                            galleryPickerIntent
                        }
                        else -> {
                            Intent(Intent.ACTION_OPEN_DOCUMENT)
                        }
                    }
                    if (
                        contentIntent.action != Intent.ACTION_PICK &&
                        contentIntent.action != MediaStore.ACTION_PICK_IMAGES
                    ) {
                        contentIntent.addCategory(Intent.CATEGORY_OPENABLE)
                        contentIntent.type = genericMime
                    }
                    if (requestedMimeTypes.size > 1) {
                        contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, requestedMimeTypes)
                    }
                    if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    contentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The camera follows the picker: video capture only when video is wanted
                    // without images, image capture whenever images are wanted, and no camera for
                    // audio or documents.
                    val cameraIntent = when {
                        joinedTypes.contains("video/") && !imagePicker ->
                            Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        imagePicker -> Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        else -> null
                    }
                    // The chooser title follows the same order of media kinds as cameraIntent.
                    val title = when {
                        joinedTypes.contains("video/") && !imagePicker -> "انتخاب ویدئو از گالری یا دوربین"
                        imagePicker -> "انتخاب عکس از گالری یا دوربین"
                        joinedTypes.contains("audio/") -> "انتخاب فایل صوتی"
                        else -> "انتخاب فایل"
                    }
                    val chooser =
                        Intent.createChooser(
                            contentIntent,
                            title
                        )
                    // The camera is offered only when some app can handle the capture intent.
                    if (cameraIntent?.resolveActivity(activity.packageManager) != null) {
                        val video = cameraIntent.action == MediaStore.ACTION_VIDEO_CAPTURE
                        // The output file goes in cacheDir, named by the current millis and ending
                        // in .mp4 or .jpg.
                        val capturedFile =
                            File(
                                activity.cacheDir,
                                "ept-capture-${System.currentTimeMillis()}${if (video) ".mp4" else ".jpg"}"
                            )
                        // The authority packageName + ".files" must match a FileProvider declared
                        // for the app; otherwise getUriForFile throws and the catch cancels the
                        // chooser.
                        val capturedUri = FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.files",
                            capturedFile
                        )
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedUri)
                        // Setting clipData together with the grant flags below lets the camera app
                        // receive write access to capturedUri, which EXTRA_OUTPUT alone does not
                        // grant.
                        cameraIntent.clipData = ClipData.newUri(
                            activity.contentResolver,
                            "EPT capture",
                            capturedUri
                        )
                        cameraIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                        // The URI is kept on the activity so the capture result can be tied to
                        // this file.
                        activity.pendingCaptureUri = capturedUri
                        // The camera appears as an extra entry in the chooser, beside the content
                        // apps.
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                    }
                    // A story media pick opens the picker directly instead of the chooser.
                    activity.startActivityForResult(
                        if (storyAction && mediaPicker) contentIntent else chooser,
                        804
                    )
                    // Returning true tells WebView the callback is now held and will be answered
                    // later.
                    true
                } catch (_: Exception) {
                    // The parked callback is cleared and answered with null; returning false tells
                    // WebView the chooser did not open.
                    activity.webFileChooser = null
                    callback.onReceiveValue(null)
                    false
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // Only the stored request is cleared, so a cancel for an older request leaves a
                // newer parked one alone.
                if (activity.webPermissionRequest === request) {
                    activity.webPermissionRequest = null
                    activity.webPermissionResources = emptyArray()
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                activity.runOnUiThread {
                    // The same rule as geolocation applies here: https only, and the authority
                    // must equal root's.
                    val parsed = request.origin.toString().toUri()
                    val secureTrustedOrigin =
                        parsed.scheme == "https" &&
                            parsed.authority.equals(root.authority, ignoreCase = true)
                    if (!secureTrustedOrigin) {
                        request.deny()
                        return@runOnUiThread
                    }
                    val supported = arrayOf(
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    )
                    // All or nothing: if the page asks for nothing, or for any resource besides
                    // audio or video capture, the whole request is denied.
                    val resources = request.resources
                        .filter { it in supported }
                        .toTypedArray()
                    if (resources.isEmpty() || resources.size != request.resources.size) {
                        request.deny()
                        return@runOnUiThread
                    }
                    // Audio capture needs RECORD_AUDIO and video capture needs CAMERA; a request
                    // for both needs both.
                    val systemPermissions = buildList {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources) {
                            add(Manifest.permission.RECORD_AUDIO)
                        }
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources) {
                            add(Manifest.permission.CAMERA)
                        }
                    }
                    // Only the runtime permissions not yet granted are kept.
                    val denied = systemPermissions.filter {
                        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (denied.isEmpty()) {
                        // When everything is already granted, the page gets its resources at once
                        // and the activity may start a call.
                        request.grant(resources)
                        activity.startWebCallIfPermitted()
                    } else {
                        // An older parked request is denied before this one replaces it. The
                        // missing permissions are then requested under code 805, with the request
                        // and its resources stored for the result.
                        activity.webPermissionRequest?.deny()
                        activity.webPermissionRequest = request
                        activity.webPermissionResources = resources
                        ActivityCompat.requestPermissions(activity, denied.toTypedArray(), 805)
                    }
                }
            }
        }
