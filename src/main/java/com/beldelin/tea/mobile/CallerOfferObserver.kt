package com.beldelin.tea.mobile

import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CallerOfferObserver(private val activity: CallActivity) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        if (desc == null) return
        // Passing this as the observer routes the setLocalDescription result to onSetSuccess and
        // onSetFailure below.
        activity.runOnUiThread { activity.peerConnection?.setLocalDescription(this, desc) }
        // The offer is sent without waiting for the local description to be set; send errors
        // are logged and clear offerSent so the offer can be created again.
        activity.scope.launch {
            val sent = runCatching {
                val msg = JSONObject().apply {
                    put("action", "sdp-offer")
                    put("callId", activity.callId)
                    put("sdp", desc.description)
                }
                activity.sendSignalDual(msg)
            }.getOrDefault(false)
            if (!sent) {
                activity.offerSent = false
                activity.logStep("offer:send-fail")
            }
        }
    }

    override fun onSetSuccess() {}

    override fun onCreateFailure(error: String?) {
        // Clearing offerSent lets a later attempt create the offer again.
        activity.offerSent = false
        activity.logStep("offer:create-fail $error")
    }

    override fun onSetFailure(error: String?) {
        activity.logStep("offer:setLocal-fail $error")
    }
}
