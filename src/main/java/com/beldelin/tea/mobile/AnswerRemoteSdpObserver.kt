/*
 * Handles the result of applying the remote answer SDP: on success it logs, calls
 * flushPendingCandidates and shows the in-call status; failures are only logged.
 */
package com.beldelin.tea.mobile

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * リモートのアンサーSDPを設定した結果を処理するObserver
 */
class AnswerRemoteSdpObserver(private val activity: CallActivity) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {
        activity.logStep("ansRemote:setRemote-ok")
        activity.flushPendingCandidates()
        // The text view is updated through ui.post because SdpObserver callbacks can arrive off
        // the main thread.
        activity.ui.post { activity.tvStatus.text = "通話中" }
    }
    override fun onCreateFailure(error: String?) { activity.logStep("ansRemote:create-fail $error") }
    override fun onSetFailure(error: String?) { activity.logStep("ansRemote:setRemote-fail $error") }
}
