// Stand-in for the WebRTC library (org.webrtc.audio): an audio device module that opens no device.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    override fun release() = Unit
    class Builder { fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule() }
    companion object { @JvmStatic fun builder(context: Context) = Builder() }
}
