/*
 * After the remote offer is applied, pending candidates are flushed and an answer is created with
 * audio and video reception requested. The answer is set as the local description on the UI thread
 * and sent as an sdp-answer signal in a coroutine. Every failure along the way is only logged.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// リモートのオファーSDPを設定した後、アンサーを作成して送信
class OfferRemoteSdpObserver(private val activity: CallActivity) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        activity.logStep("offer:setRemote-ok")
        activity.flushPendingCandidates()
        activity.peerConnection?.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(answer: SessionDescription?) {
                activity.logStep("answer:created len=${answer?.description?.length ?: 0}")
                // A null answer stops here, after the line above has logged length 0.
                answer ?: return
                activity.runOnUiThread {
                    // Here this is the inner observer, so the result of setLocalDescription is
                    // reported by its onSetSuccess and onSetFailure below.
                    activity.peerConnection?.setLocalDescription(this, answer)
                }
                // Sending does not wait for setLocalDescription to finish; a failed send is logged.
                activity.scope.launch {
                    // runCatching with getOrDefault(false) sends an exception from sendSignalDual
                    // down the same path as a false result, so both log answer:send-fail.
                    val sent = runCatching {
                        activity.sendSignalDual(JSONObject().apply {
                            put("action", "sdp-answer"); put("callId", activity.callId); put("sdp", answer.description)
                        })
                    }.getOrDefault(false)
                    if (!sent) activity.logStep("answer:send-fail")
                }
            }
            override fun onSetSuccess() { activity.logStep("answer:setLocal-ok") }
            override fun onCreateFailure(error: String?) { activity.logStep("answer:create-fail $error") }
            override fun onSetFailure(error: String?) { activity.logStep("answer:setLocal-fail $error") }
        }, MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        })
    }
    override fun onCreateFailure(error: String?) { activity.logStep("offer:create(!) fail$error") }
    override fun onSetFailure(error: String?) { activity.logStep("offer:setRemote-fail $error") }
}
