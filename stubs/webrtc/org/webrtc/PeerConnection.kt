// Stand-in for the WebRTC library (org.webrtc), whose Android package cannot load on this JVM.
// No network and no media: descriptions are built from the local tracks, each side reports one host
// candidate, and the connection counts as connected once both descriptions are set.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints
class CandidatePairChangeEvent
class DataChannel
class RtpReceiver(private val received: MediaStreamTrack?) { fun track() = received }
class RtpTransceiver(val receiver: RtpReceiver)

class PeerConnection internal constructor(private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onConnectionChange(state: PeerConnectionState)
        fun onIceConnectionReceivingChange(value: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>)
        fun onTrack(transceiver: RtpTransceiver)
    }

    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object { @JvmStatic fun builder(urls: List<String>) = Builder(urls) }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    private val streams = ArrayList<MediaStream>()
    val remoteCandidates = ArrayList<IceCandidate>()
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    fun addStream(stream: MediaStream): Boolean = streams.add(stream)

    private fun sdp(type: SessionDescription.Type): SessionDescription {
        val lines = streams.flatMap { it.audioTracks.map { t -> "audio ${t.id()}" } + it.videoTracks.map { t -> "video ${t.id()}" } }
        return SessionDescription(type, (listOf("v=0", "o=- ${System.nanoTime()} 1 IN IP4 127.0.0.1") + lines.map { "m=$it" }).joinToString("\r\n"))
    }

    /**
     * Calls back synchronously before returning and ignores the constraints, whereas the library
     * reports the created description asynchronously.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = observer.onCreateSuccess(sdp(SessionDescription.Type.OFFER))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        if (remoteDescription?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(sdp(SessionDescription.Type.ANSWER))

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) {
        localDescription = desc
        observer.onSetSuccess()
        // Reports one fixed loopback host candidate at once, its port being 9000 plus the number
        // of added streams, so one stream gives 9001; the library gathers real candidates from the
        // network and the ICE servers.
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2130706431 127.0.0.1 ${9000 + streams.size} typ host"))
        reportConnected()
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) {
        remoteDescription = desc
        observer.onSetSuccess()
        reportConnected()
    }

    /**
     * Fires CONNECTED on each description set once both exist, with no ICE checks and no
     * onSignalingChange or onConnectionChange calls, unlike the library, which reports those state
     * changes.
     */
    private fun reportConnected() {
        if (localDescription != null && remoteDescription != null) observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean = remoteCandidates.add(candidate)
    fun close() = Unit
    fun dispose() = Unit
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(context: Context) = Builder() }
    }

    class Builder {
        fun setAudioDeviceModule(module: AudioDeviceModule) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createLocalMediaStream(id: String) = MediaStream(id)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    /**
     * Never returns null and ignores the configuration, including its ICE servers.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? = PeerConnection(observer)
    fun dispose() = Unit

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}
