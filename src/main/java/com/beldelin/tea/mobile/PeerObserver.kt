/*
 * Handles PeerConnection events for a CallActivity. Local ICE candidates go to the peer as "ice"
 * signaling messages. A disconnected or failed ICE connection ends the activity. Incoming video
 * tracks are attached to the remote view. ICE-state and media callbacks are posted to activity.ui,
 * while candidate sending runs in activity.scope. onAddStream, onTrack and onAddTrack each attach
 * whatever video track they find, and the remaining callbacks do nothing.
 */
package com.beldelin.tea.mobile

import android.view.View
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/**
 * PeerConnection 事件观察者：ICE 状态、媒体轨、候选回传。
 */
class PeerObserver(private val activity: CallActivity) : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        activity.ui.post {
            // Only DISCONNECTED and FAILED close the call, and only while the activity is not
            // already destroyed. A null or any other state does nothing.
            if ((state == PeerConnection.IceConnectionState.DISCONNECTED ||
                    state == PeerConnection.IceConnectionState.FAILED) && !activity.destroyed
            ) {
                activity.toast("连接断开")
                activity.finish()
            }
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}

    override fun onIceCandidate(candidate: IceCandidate?) {
        if (candidate != null) {
            // Each non-null candidate is sent in its own coroutine. runCatching swallows build or
            // send errors, so a failed candidate is dropped without a retry, and the send result
            // is not checked.
            activity.scope.launch {
                runCatching {
                    val msg = JSONObject().apply {
                        put("action", "ice")
                        put("callId", activity.callId)
                        put("ice", JSONObject().apply {
                            put("sdp", candidate.sdp)
                            put("sdpMid", candidate.sdpMid)
                            put("sdpMLineIndex", candidate.sdpMLineIndex)
                        })
                    }
                    activity.sendSignalDual(msg)
                }
            }
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate?>?) {}

    override fun onAddStream(stream: MediaStream?) {
        activity.ui.post {
            // Only the first video track of the stream is shown. A stream with no video, or a null
            // stream, is ignored, and runCatching stops an addSink failure from escaping the
            // posted block.
            stream?.videoTracks?.firstOrNull()?.let {
                runCatching {
                    it.addSink(activity.remoteView)
                    activity.remoteView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onDataChannel(channel: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
    override fun onTrack(transceiver: RtpTransceiver?) {
        activity.ui.post {
            runCatching {
                // The receiver or its track may be null. A null or audio track fails the
                // VideoTrack check and is only logged.
                val track = transceiver?.receiver?.track()
                if (track is VideoTrack) {
                    track.addSink(activity.remoteView)
                    activity.remoteView.visibility = View.VISIBLE
                    activity.logStep("remote:onTrack-video")
                    activity.monitorVideoFrames("remote", track)
                    // The status switches to in-call only when remote video arrives, so audio-only
                    // tracks leave it unchanged.
                    activity.tvStatus.text = "通话中"
                } else {
                    activity.logStep("remote:onTrack-nonvideo or null")
                }
            }
        }
    }

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        activity.ui.post {
            runCatching {
                // The receiver's own track is preferred, and the streams are scanned only when it
                // is missing or not video. Example: the receiver holds audio and the streams are
                // [audio-only, with-video]; the second stream's first video track is used.
                var vt = receiver?.track() as? VideoTrack
                if (vt == null && streams != null) {
                    // 取第一个带视频轨的流
                    for (ms in streams) {
                        val tracks = ms.videoTracks
                        if (tracks.isNotEmpty()) {
                            vt = ms.videoTracks[0]
                            break
                        }
                    }
                }
                if (vt != null) {
                    vt!!.addSink(activity.remoteView)
                    activity.remoteView.visibility = View.VISIBLE
                    activity.logStep("remote:onAddTrack-video")
                    activity.monitorVideoFrames("remote", vt)
                    activity.tvStatus.text = "通话中"
                } else {
                    activity.logStep("remote:onAddTrack-nonvideo or null")
                }
            }
        }
    }
}
