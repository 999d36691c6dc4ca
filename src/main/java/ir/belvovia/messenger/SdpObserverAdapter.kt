/*
 * Adapts WebRTC's SdpObserver to three lambdas. A created description goes to onCreate, a
 * successful set calls onSet, and both kinds of failure share onError.
 */
package ir.belvovia.messenger

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SdpObserverAdapter(
    private val onCreate:(SessionDescription)->Unit,
    private val onSet:()->Unit,
    private val onError:(String)->Unit
):SdpObserver{
    override fun onCreateSuccess(desc:SessionDescription)=onCreate(desc)
    override fun onSetSuccess()=onSet()
    override fun onCreateFailure(error:String)=onError(error)
    override fun onSetFailure(error:String)=onError(error)
}
