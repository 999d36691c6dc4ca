// Stand-in for the WebRTC library (org.webrtc): tracks, streams, camera and renderers, with no media.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

open class MediaStreamTrack(private val id: String) {
    var enabled = true
        private set
    fun id() = id
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
}

interface VideoSink

class AudioTrack(id: String) : MediaStreamTrack(id)

class VideoTrack(id: String) : MediaStreamTrack(id) {
    val sinks = ArrayList<VideoSink>()
    fun addSink(sink: VideoSink) { sinks.add(sink) }
}

class MediaStream(@JvmField val id: String) {
    @JvmField val audioTracks = ArrayList<AudioTrack>()
    @JvmField val videoTracks = ArrayList<VideoTrack>()
    fun addTrack(track: AudioTrack) = audioTracks.add(track)
    fun addTrack(track: VideoTrack) = videoTracks.add(track)
}

class AudioSource { fun dispose() = Unit }
interface CapturerObserver
class VideoSource {
    val capturerObserver = object : CapturerObserver {}
    fun dispose() = Unit
}

interface EglBase {
    interface Context
    val eglBaseContext: Context
    fun release()
    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
            override fun release() = Unit
        }
    }
}

class DefaultVideoEncoderFactory(context: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean)
class DefaultVideoDecoderFactory(context: EglBase.Context?)

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit
    companion object { @JvmStatic fun create(threadName: String, context: EglBase.Context?) = SurfaceTextureHelper() }
}

interface CameraVideoCapturer {
    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun switchCamera(handler: Any?)
    fun dispose()
}

class Camera2Enumerator(context: Context) {
    /**
     * Always reports two cameras, "0" and "1", with only "1" front-facing, whereas the library's
     * Camera2Enumerator lists the device's real cameras.
     */
    val deviceNames = arrayOf("0", "1")
    fun isFrontFacing(name: String) = name == "1"
    /**
     * The capturer returned here ignores every call and never delivers frames to the observer,
     * whereas the library's capturer opens and streams from the camera.
     */
    fun createCapturer(name: String, handler: Any?): CameraVideoCapturer = object : CameraVideoCapturer {
        override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) = Unit
        override fun startCapture(width: Int, height: Int, framerate: Int) = Unit
        override fun stopCapture() = Unit
        override fun switchCamera(handler: Any?) = Unit
        override fun dispose() = Unit
    }
}

class SurfaceViewRenderer(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs), VideoSink {
    fun init(context: EglBase.Context?, events: Any?) = Unit
    fun release() = Unit
}
