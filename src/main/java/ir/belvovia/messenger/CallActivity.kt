/*
 * Runs one voice or video call. Once microphone permission is granted, and camera permission for
 * video, it opens a signalling WebSocket through ApiClient. An outgoing call then builds media and
 * a peer connection and sends an offer, while an incoming call fetches its pending offer and waits
 * for the user to answer. Socket events are filtered by callId. Remote ICE candidates are held
 * until the remote description is set, and local ones until the offer or answer has been sent.
 * Network and WebRTC setup run on a single-thread executor, and onDestroy closes the peer and
 * socket and disposes the WebRTC objects.
 */
package ir.belvovia.messenger

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.UUID
import java.util.concurrent.Executors

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class CallActivity:AppCompatActivity(){
    private lateinit var status:TextView
    private lateinit var answerButton:Button
    private val api by lazy{ApiClient(this)}
    /**
     * With one thread, loadPending, startOutgoing and the answer task run one at a time in the
     * order they were submitted.
     */
    private val io=Executors.newSingleThreadExecutor()
    private var incoming=false
    private var accepted=false
    private var video=false
    private var chatId=""
    /**
     * This random id is kept only when the intent carries no callId; onCreate replaces it
     * otherwise.
     */
    private var callId=UUID.randomUUID().toString()
    private var socket:WebSocket?=null
    private var factory:PeerConnectionFactory?=null
    private var peer:PeerConnection?=null
    private var local:MediaStream?=null
    private var egl:EglBase?=null
    private var capturer:CameraVideoCapturer?=null
    private var textureHelper:SurfaceTextureHelper?=null
    private var audioSource:AudioSource?=null
    private var videoSource:VideoSource?=null
    private lateinit var localView:SurfaceViewRenderer
    private lateinit var remoteView:SurfaceViewRenderer
    /**
     * Remote candidates that arrive before setRemoteDescription succeeds. The list is also the
     * lock, because socket callbacks and WebRTC callbacks reach it from different threads.
     */
    private val iceQueue=ArrayList<IceCandidate>()
    /**
     * Local candidates gathered while signalReady is false; signal drains them right after posting
     * the offer or answer.
     */
    private val localIceQueue=ArrayList<JSONObject>()
    private var microphoneEnabled=true
    private var signalReady=false
    private lateinit var routeButton:Button
    /**
     * The current route, which toggleRoute flips. setupMedia starts it on the loudspeaker for
     * video and on the earpiece for audio-only calls.
     */
    private var speaker=true
    /**
     * Set by createPeer when any ICE URL starts with turn: or turns:, in any letter case. It only
     * selects the wording of the ICE failure message.
     */
    private var turnServerAvailable=false

    /**
     * Returns en only when the "ui_language" preference is exactly "en"; any other value, or none
     * (default "fa"), gives fa. The preference is read on each call, so every new text follows the
     * current setting.
     */
    private fun callText(fa:String,en:String):String =
        if(getSharedPreferences("ept",MODE_PRIVATE).getString("ui_language","fa")=="en") en else fa


    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        // audio is lateinit and is used by setupMedia and setRoute, so it must be set before begin
        // can run.
        audio = getSystemService(Context.AUDIO_SERVICE)as AudioManager
        incoming=intent.getBooleanExtra("incoming",false)
        video=intent.getBooleanExtra("video",false)
        chatId=intent.getStringExtra("chatId")?:""
        callId=intent.getStringExtra("callId")?:callId
        buildUi()
        // The ringtone starts before permissions are checked; acceptIncoming and onDestroy stop it
        // with the same callId.
        if(incoming)IncomingCallAudio.start(this,callId)
        val permissions=mutableListOf(Manifest.permission.RECORD_AUDIO).apply{
            if(video)add(Manifest.permission.CAMERA)
        }
        // For example, a video call needs both RECORD_AUDIO and CAMERA. If either is missing, both
        // are requested under code 51, and begin waits for onRequestPermissionsResult.
        if(permissions.all{ContextCompat.checkSelfPermission(this,it)==PackageManager.PERMISSION_GRANTED}){
            begin()
        }else{
            ActivityCompat.requestPermissions(this,permissions.toTypedArray(),51)
        }
    }

    private fun buildUi(){
        remoteView=SurfaceViewRenderer(this)
        localView=SurfaceViewRenderer(this)
        val root=FrameLayout(this).apply{
            setBackgroundColor(Color.rgb(5,21,45))
            addView(remoteView,FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT))
            // The local preview is a fixed 300 by 420 pixel view pinned top-right over the
            // full-size remote view.
            addView(localView,FrameLayout.LayoutParams(300,420).apply{
                gravity=Gravity.END or Gravity.TOP
            })
        }
        val controls=LinearLayout(this).apply{
            orientation=LinearLayout.VERTICAL
            gravity=Gravity.CENTER
            setPadding(18,14,18,26)
            setBackgroundColor(-872016340)
        }
        status=TextView(this).apply{
            text=callText(if(incoming)"تماس ورودی…" else "در حال تماس…",if(incoming)"Incoming call…" else "Calling…")
            textSize=20f
            setTextColor(Color.WHITE)
            gravity=Gravity.CENTER
        }
        controls.addView(status)
        routeButton=Button(this).apply{
            text=callText("بلندگو روشن","Speaker on")
            setOnClickListener{toggleRoute()}
        }
        controls.addView(routeButton)
        controls.addView(LinearLayout(this).apply{
            gravity=Gravity.CENTER
            addView(Button(this@CallActivity).apply{
                text=callText("قطع تماس","End call");setOnClickListener{
                // Before an incoming call is accepted this sends "reject"; in every other case it
                // sends "hangup". The activity finishes right away, and onDestroy releases the
                // call.
                signal(if(incoming&&!accepted)"reject" else "hangup",null);finish()}})
            addView(Button(this@CallActivity).apply{
                text=callText("میکروفون","Microphone")
                setOnClickListener{
                    microphoneEnabled=!microphoneEnabled
                    // This only reaches tracks that already exist. Before setupMedia, local is
                    // null and only the flag flips; setupMedia applies it to the new track.
                    this@CallActivity.local?.audioTracks?.forEach{it.setEnabled(microphoneEnabled)}
                    text=callText(
                        if(microphoneEnabled) "میکروفون روشن" else "میکروفون خاموش",
                        if(microphoneEnabled) "Microphone on" else "Microphone off"
                    )
                }
            })
            // capturer is null until setupMedia creates it, so before then a tap does nothing.
            if(video)addView(Button(this@CallActivity).apply{text=callText("تغییر دوربین","Switch camera");setOnClickListener{capturer?.switchCamera(null)}})
        })
        // The Answer button stays disabled until setRemote has applied the offer, so
        // acceptIncoming never runs without a peer. answerButton is assigned only here, which is
        // why other code touches it only when incoming is true.
        if(incoming)controls.addView(Button(this).apply{text=callText("پاسخ تماس","Answer call");isEnabled=false;setOnClickListener{acceptIncoming()};answerButton=this})
        // The video area takes all the height the controls leave free, through weight 1.
        setContentView(LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;addView(root,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));addView(controls)})
    }

    override fun onRequestPermissionsResult(requestCode:Int,permissions:Array<out String>,grantResults:IntArray){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults)
        // Any denied permission, or any other request code, leaves the call unstarted and only
        // shows a message.
        if(requestCode==51&&grantResults.all{it==PackageManager.PERMISSION_GRANTED}){
            begin()
        }else{
            status.text=callText(
                if(video)"برای تماس تصویری باید دسترسی میکروفن و دوربین را بدهید."
                else "برای تماس باید دسترسی میکروفن را بدهید.",
                if(video)"Allow microphone and camera access for a video call."
                else "Allow microphone access for a call."
            )
        }
    }

    private fun begin(){
        // Only exceptions thrown while starting the connection land here; later connection
        // failures arrive through the listener's onFailure.
        runCatching{setupSocket()}.onFailure{status.text=it.message?:callText("آماده‌سازی تماس ناموفق بود","Could not prepare the call")}
    }

    private fun setupSocket(){
        socket=api.connect(object:WebSocketListener(){
            override fun onOpen(webSocket:WebSocket,response:Response){
                // The call flow starts only once the socket is open, so signal always finds a
                // socket while setup is running.
                if(incoming)loadPending() else startOutgoing()
            }

            override fun onMessage(webSocket:WebSocket,text:String){
                val event=runCatching{JSONObject(text)}.getOrNull()?:return
                // Messages that do not parse, or that belong to other calls, are ignored.
                if(event.optString("callId")!=callId)return
                // "answer" applies the remote description, "ice" adds or queues a candidate, and
                // "reject", "hangup" or "timeout" end the activity.
                when(event.optString("type")){
                    "answer"->event.optJSONObject("data")?.let(::setRemote)
                    "ice"->event.optJSONObject("data")?.let(::addIce)
                    "reject","hangup","timeout"->runOnUiThread{status.text=callText("تماس پایان یافت","Call ended");finish()}
                }
            }
            override fun onFailure(webSocket:WebSocket,t:Throwable,response:Response?){
                runOnUiThread{status.text=callText("ارتباط با سرور برقرار نشد: ${t.message}","Could not connect to server: ${t.message}")}
            }
        })
    }

    /**
     * The pending list is searched for this callId; if it is absent, error() throws, and onFailure
     * shows the expired-call message. Media must exist before createPeer can add the local stream,
     * and the peer must exist before setRemote.
     */
    private fun loadPending()=io.execute{
        runCatching{
            val list=api.request("/api/calls/pending").getJSONArray("calls")
            val source=(0 until list.length()).map{list.getJSONObject(it)}.firstOrNull{it.optString("callId")==callId}
                ?: error(callText("تماس منقضی شده است","This call has expired"))
            val offer=source.getJSONObject("data").getJSONObject("sdp")
            setupMedia()
            createPeer()
            setRemote(offer)
            // Candidates the caller already sent are stored with the pending call. setRemote
            // completes asynchronously, so addIce may still queue them here.
            source.optJSONArray("signals")?.let{array ->
                for(index in 0 until array.length()){
                    array.getJSONObject(index).optJSONObject("data")?.let(::addIce)
                }
            }
        }.onFailure{runOnUiThread{status.text=it.message?:callText("دریافت تماس ناموفق بود","Could not receive the call")}}
    }

    /**
     * The offer is posted only after setLocalDescription succeeds. That post also sets signalReady
     * and flushes any local candidates gathered meanwhile.
     */
    private fun startOutgoing()=io.execute{
        runCatching{
            setupMedia()
            startCallService()
            createPeer()
            peer!!.createOffer(sdpObserver(onCreate={desc->
                peer!!.setLocalDescription(sdpObserver(onSet={
                    signal("offer",JSONObject().put("sdp",JSONObject().put("type","offer").put("sdp",desc.description)).put("video",video))
                    runOnUiThread{status.text=callText("در حال زنگ‌خوردن…","Ringing…")}
                },onError={showErrorMessage(it)}),desc)
            },onError={showErrorMessage(it)}),MediaConstraints())
        }.onFailure(::showError)
    }

    private fun acceptIncoming(){
        // Repeated taps send at most one answer.
        if(accepted)return
        accepted=true
        IncomingCallAudio.stop(this,callId)
        startCallService()
        io.execute{
            runCatching{
                // The answer is a flat type/sdp object, the form setRemote reads directly on the
                // caller's side.
                peer!!.createAnswer(sdpObserver(onCreate={desc->
                    peer!!.setLocalDescription(sdpObserver(onSet={
                        signal("answer",JSONObject().put("type","answer").put("sdp",desc.description))
                        runOnUiThread{status.text=callText("در حال اتصال…","Connecting…")}
                    },onError={showErrorMessage(it)}),desc)
                },onError={showErrorMessage(it)}),MediaConstraints())
            }.onFailure(::showError)
        }
    }

    private fun setupMedia(){
        // Initialisation and a new EglBase happen on each setupMedia call. The renderers, codecs
        // and camera texture helper all share this one EGL context.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions()
        )
        egl=EglBase.create()
        val audioModule=JavaAudioDeviceModule.builder(this).createAudioDeviceModule()
        factory=PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(egl!!.eglBaseContext,true,true)
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl!!.eglBaseContext))
            .createPeerConnectionFactory()
        // The factory holds its own reference to the module.
        audioModule.release()
        remoteView.init(egl!!.eglBaseContext,null)
        localView.init(egl!!.eglBaseContext,null)
        val mediaStream=factory!!.createLocalMediaStream("ept-local")
        audioSource=factory!!.createAudioSource(MediaConstraints())
        // The audio track starts in whatever state the Microphone button left microphoneEnabled.
        mediaStream.addTrack(factory!!.createAudioTrack("ept-audio",audioSource!!).apply{setEnabled(microphoneEnabled)})
        if(video){
            val enumerator=Camera2Enumerator(this)
            // The first front-facing camera is used, or else the first listed device. With no
            // camera at all, first() throws, and the caller's runCatching shows the error.
            val name=enumerator.deviceNames.firstOrNull{enumerator.isFrontFacing(it)}?:enumerator.deviceNames.first()
            capturer=enumerator.createCapturer(name,null)
            val source=factory!!.createVideoSource(false).also{videoSource=it}
            textureHelper=SurfaceTextureHelper.create("EPT-Camera",egl!!.eglBaseContext)
            capturer!!.initialize(textureHelper!!,this,source.capturerObserver)
            // Capture requests 640 by 480 at 24 frames per second.
            capturer!!.startCapture(640,480,24)
            val videoTrack=factory!!.createVideoTrack("ept-video",source)
            videoTrack.addSink(localView)
            mediaStream.addTrack(videoTrack)
        }
        local=mediaStream
        audio.mode=AudioManager.MODE_IN_COMMUNICATION
        // Communication mode is set first; setRoute(video) then puts video calls on the
        // loudspeaker and voice calls on the earpiece.
        setRoute(video)
    }

    private fun createPeer(){
        // The config request returns its result directly, and createPeer is only called from tasks
        // on the io executor.
        val config=api.request("/api/config")
        val servers=ArrayList<PeerConnection.IceServer>()
        config.optJSONArray("iceServers")?.let{array->
            for(index in 0 until array.length()){
                val item=array.getJSONObject(index)
                // "urls" may be an array or a single string; for example, "urls":"turn:a" becomes
                // a one-item list.
                val urls=item.optJSONArray("urls")?.let{all->(0 until all.length()).map{all.getString(it)}}
                    ?: listOf(item.optString("urls"))
                if(urls.any{it.startsWith("turn:",ignoreCase=true)||it.startsWith("turns:",ignoreCase=true)})turnServerAvailable=true
                val builder=PeerConnection.IceServer.builder(urls)
                // A username or credential is set only when that key is present in the server
                // entry.
                if(item.has("username"))builder.setUsername(item.getString("username"))
                if(item.has("credential"))builder.setPassword(item.getString("credential"))
                servers.add(builder.createIceServer())
            }
        }
        peer=factory!!.createPeerConnection(PeerConnection.RTCConfiguration(servers),callObserver)
        // The stream is the one setupMedia built, so setupMedia must have run first, or local!!
        // throws.
        peer!!.addStream(local!!)
    }

    private fun setRemote(value:JSONObject){
        // Any type other than "answer" is treated as an offer: the callee receives offers from
        // loadPending, and the caller receives answers over the socket.
        val type=if(value.optString("type")=="answer")SessionDescription.Type.ANSWER else SessionDescription.Type.OFFER
        // Queued candidates are applied under the same lock that addIce uses. Each candidate is
        // therefore either queued and flushed here or added directly, and none is lost.
        peer!!.setRemoteDescription(sdpObserver(onSet={
            synchronized(iceQueue){iceQueue.forEach{peer?.addIceCandidate(it)};iceQueue.clear()}
            runOnUiThread{
                // For incoming calls this is where Answer becomes usable; the status keeps saying
                // "Incoming call" until the user answers.
                if(incoming)answerButton.isEnabled=true
                status.text=callText(if(incoming)"تماس ورودی…" else "تماس وصل است",if(incoming)"Incoming call…" else "Call connected")
            }
        },onError={showErrorMessage(it)}),SessionDescription(type,value.getString("sdp")))
    }

    private fun addIce(value:JSONObject){
        val candidate=IceCandidate(value.optString("sdpMid",""),value.optInt("sdpMLineIndex",0),value.optString("candidate",""))
        // A candidate that arrives before createPeer has no peer and is discarded. Only candidates
        // arriving after createPeer are queued or added.
        val currentPeer=peer?:return
        // Remote candidates that arrive before the remote description are held until it is set
        synchronized(iceQueue){
            if(currentPeer.remoteDescription==null)iceQueue.add(candidate)
            else currentPeer.addIceCandidate(candidate)
        }
    }

    /**
     * WebRTC invokes these callbacks on its own threads, so UI changes are posted with
     * runOnUiThread.
     */
    private val callObserver=object:PeerConnection.Observer{
        override fun onIceConnectionChange(state:PeerConnection.IceConnectionState){
            runOnUiThread{status.text=when(state){
                PeerConnection.IceConnectionState.CONNECTED,PeerConnection.IceConnectionState.COMPLETED->
                    callText("تماس وصل است","Call connected")
                // The failure text depends on whether createPeer saw any TURN URL.
                PeerConnection.IceConnectionState.FAILED->if(turnServerAvailable)
                    callText("اتصال رسانه برقرار نشد؛ دسترسی شبکه به سرور TURN را بررسی کنید.","Media connection failed; check network access to the TURN server.")
                else callText("اتصال رسانه برقرار نشد؛ سرور TURN تنظیم نشده است.","Media connection failed; no TURN server is configured.")
                PeerConnection.IceConnectionState.DISCONNECTED->
                    callText("اتصال شبکه ناپایدار شد؛ در حال تلاش برای اتصال مجدد…","Network connection interrupted; trying to reconnect…")
                else->callText("وضعیت اتصال: $state","Connection status: $state")}}
        }
        override fun onIceCandidate(candidate:IceCandidate){
            val message=JSONObject().put("sdpMid",candidate.sdpMid).put("sdpMLineIndex",candidate.sdpMLineIndex).put("candidate",candidate.sdp)
            // Local candidates are held back until the offer or answer has been signalled
            synchronized(localIceQueue){
                // signal sets signalReady and then drains under this lock, so each candidate is
                // either sent at once or queued and drained, never skipped.
                if(signalReady)signal("ice",message) else localIceQueue.add(message)
            }
        }
        // Remote video reaches remoteView through whichever of the stream, track or transceiver
        // callbacks fires. Audio tracks need no sink and are ignored.
        override fun onAddStream(stream:MediaStream){stream.videoTracks.firstOrNull()?.addSink(remoteView)}
        override fun onAddTrack(receiver:RtpReceiver,streams:Array<MediaStream>){
            receiver.track()?.let{if(it is VideoTrack)it.addSink(remoteView)}
        }
        override fun onTrack(transceiver:RtpTransceiver){
            transceiver.receiver.track()?.let{if(it is VideoTrack)it.addSink(remoteView)}
        }
        // The remaining callbacks have no effect on this call.
        override fun onSignalingChange(state:PeerConnection.SignalingState)=Unit
        override fun onConnectionChange(state:PeerConnection.PeerConnectionState)=Unit
        override fun onIceConnectionReceivingChange(value:Boolean)=Unit
        override fun onIceGatheringChange(state:PeerConnection.IceGatheringState)=Unit
        override fun onIceCandidatesRemoved(candidates:Array<IceCandidate>)=Unit
        override fun onSelectedCandidatePairChanged(event:CandidatePairChangeEvent)=Unit
        override fun onDataChannel(channel:DataChannel)=Unit
        override fun onRenegotiationNeeded()=Unit
        override fun onRemoveStream(stream:MediaStream)=Unit
    }

    /**
     * onCreate and onSet default to no-ops, so callers pass only the steps they need plus the
     * error handler.
     */
    private fun sdpObserver(onCreate:(SessionDescription)->Unit={},onSet:()->Unit={},onError:(String)->Unit)=SdpObserverAdapter(onCreate,onSet,onError)

    private fun signal(type:String,data:JSONObject?){
        // With no socket the signal is dropped silently, for example when End call is pressed
        // before the socket exists.
        val activeSocket=socket?:return
        runCatching{
            api.postSignal(activeSocket,type,chatId,callId,data)
            // Posting the offer or answer before flushing the queue means the peer receives the
            // description ahead of those queued candidates.
            if(type=="offer"||type=="answer"){
                signalReady=true
                synchronized(localIceQueue){
                    localIceQueue.forEach{api.postSignal(activeSocket,"ice",chatId,callId,it)}
                    localIceQueue.clear()
                }
            }
        }.onFailure(::showError)
    }

    private fun showError(error:Throwable)=
        showErrorMessage(error.message?:callText("خطای تماس","Call error"))
    private fun showErrorMessage(message:String)=runOnUiThread{status.text=message}

    private lateinit var audio:AudioManager

    private fun startCallService()=Intent(this,EptCallService::class.java).putExtra("video",video).also{
        // From Android O, a foreground service has to be started with startForegroundService.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)startForegroundService(it)else startService(it)
    }

    private fun toggleRoute(){setRoute(!speaker)}

    /**
     * On Android S and later, a built-in speaker or earpiece is chosen from the available
     * communication devices. If the earpiece is not listed, the device choice is cleared. If the
     * speaker is not listed, the route is left unchanged, though speaker and the label still
     * switch.
     */
    private fun setRoute(loud:Boolean){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            val wantedType=if(loud)AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            val device=audio.availableCommunicationDevices.firstOrNull{it.type==wantedType}
            if(device!=null)audio.setCommunicationDevice(device)
            else if(!loud)audio.clearCommunicationDevice()
        }else audio.isSpeakerphoneOn=loud
        speaker=loud
        // The label update is posted because setRoute is first called from setupMedia on the io
        // thread.
        runOnUiThread{routeButton.text=if(loud)callText("بلندگو روشن • لمس برای گوشی","Speaker on • tap for earpiece")else callText("گوشی کنار گوش • لمس برای بلندگو","Earpiece • tap for speaker")}
    }

    /**
     * Teardown runs in a set order: capture stops before the capturer is disposed, and the peer
     * closes before the sources and factory are disposed. The audio mode is then restored, and the
     * renderers, EGL context and executor are released last.
     */
    override fun onDestroy(){
        if(incoming)IncomingCallAudio.stop(this,callId)
        stopService(Intent(this,EptCallService::class.java))
        // Any exception from stopCapture is ignored so the rest of the teardown still runs.
        runCatching{capturer?.stopCapture()}
        capturer?.dispose();peer?.close();peer?.dispose();socket?.close(1000,"call ended")
        // The peer disposed the local tracks; their sources and the factory follow it.
        videoSource?.dispose();audioSource?.dispose();textureHelper?.dispose();factory?.dispose()
        audio.mode=AudioManager.MODE_NORMAL
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)audio.clearCommunicationDevice()
        remoteView.release();localView.release();egl?.release();io.shutdown();super.onDestroy()
    }
}
