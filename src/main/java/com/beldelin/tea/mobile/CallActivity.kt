/*
 * Runs a one-to-one WebRTC audio or video call and uses chat messages sent through ImApi.sendRaw
 * as the signalling transport. onCreate reads the token and intent extras, then calls startCall or
 * startIncoming. Each of these gets a signalling channel id, loads ICE servers, builds the peer
 * connection on the main thread and starts receiveLoop. receiveLoop polls two channels every two
 * seconds and handles ring, accept, SDP, ICE and hangup messages that carry this callId. The
 * caller sends its offer only after both an accept and a peer connection exist, guarded by
 * offerSent, and remote ICE candidates wait in pendingRemoteCandidates until a remote description
 * is set. The destroyed flag, set first in onDestroy, keeps late callbacks from navigating or
 * sending offers.
 */
package com.beldelin.tea.mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.button.MaterialButton
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.fix.ResolvedCalls
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

// WebRTC 通话页：信令经 ImApi.sendRaw 发送，轮询频道消息接收信令
class CallActivity : AppCompatActivity() {
    /**
     * Main-dispatcher scope with a SupervisorJob, so a failing child such as one send does not
     * cancel the polling loop; onDestroy cancels it, which also ends receiveLoop.
     */
    lateinit var scope: CoroutineScope
    lateinit var token: String
    /**
     * Filled by uid(); receiveLoop skips messages whose from_uid equals this value. It stays "" if
     * the lookup fails.
     */
    var myUid = ""
    var peerUid = ""
    var channelId = ""
    private var channelType = 4
    private var peerName = ""
    var video = false
    private var incoming = false
    /**
     * Set to true only in startCall; it decides which side applies offers (callee) and which
     * applies answers (caller).
     */
    var isCaller = false
    /**
     * Every outgoing signal carries this value and receiveLoop drops messages with any other
     * callId. Without an intent extra it is "c" followed by the current epoch milliseconds.
     */
    var callId = ""
    /**
     * Lets callerOffer run at most once, whether acceptedOut or maybeOfferAfterReady reaches it
     * first.
     */
    var offerSent = false
    lateinit var tvStatus: TextView
    private lateinit var tvName: TextView
    lateinit var remoteView: SurfaceViewRenderer
    private lateinit var localView: SurfaceViewRenderer
    /**
     * Shared EGL context for the codec factories, the capture SurfaceTextureHelper and both
     * renderers; it must exist before setupRenderers dereferences it.
     */
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    var peerConnection: PeerConnection? = null
    private var localStream: MediaStream? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Job of the receiveLoop started by startCall or startIncoming; it stops when scope is
     * cancelled in onDestroy.
     */
    private var signalingJob: Job? = null
    /**
     * Set to true after the initWebRTC attempt returns, including when that attempt threw.
     */
    private var webRtcReady = false
    /**
     * Records that the peer accepted, so maybeOfferAfterReady can still send the offer if the
     * accept came before a peer connection existed.
     */
    private var accepted = false
    /**
     * Makes the "已连接" status get set once, whichever comes first: an accept message or the ICE
     * CONNECTED state.
     */
    var connected = false
    var destroyed = false
    val ui = Handler(Looper.getMainLooper())
    /**
     * Raw ICE server objects from rtcConfig, turned into PeerConnection.IceServer entries by
     * iceConfig.
     */
    private val iceServers = mutableListOf<JSONObject>()
    /**
     * Candidates received before a remote description exists. It is read and written only inside
     * runOnUiThread blocks, so all access happens on the main thread.
     */
    private val pendingRemoteCandidates = mutableListOf<IceCandidate>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        // The scope must exist before any branch below launches coroutines.
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        val sp = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
        token = sp.getString("***", "") ?: ""
        peerUid = intent.getStringExtra("peerUid") ?: ""
        channelId = intent.getStringExtra("channelId") ?: ""
        peerName = intent.getStringExtra("peerName") ?: "对方"
        video = intent.getBooleanExtra("video", false)
        incoming = intent.getBooleanExtra("incoming", false)
        callId = intent.getStringExtra("callId") ?: ("c" + System.currentTimeMillis())
        // A missing view is treated as fatal: a toast, then finish, then return so nothing further
        // runs.
        try {
            remoteView = findViewById(R.id.remoteView)
            localView = findViewById(R.id.localView)
            tvName = findViewById(R.id.tvCallName)
            tvStatus = findViewById(R.id.tvCallStatus)
            tvName.text = peerName
        } catch (e: Throwable) { toast("通话界面初始化失败"); finish(); return }
        // The token and peer uid are required for every ImApi call and for the navigation back to
        // chat.
        if (token.isBlank() || peerUid.isBlank()) { toast("会话无效"); finish(); return }
        findViewById<MaterialButton>(R.id.btnEnd).setOnClickListener { endCall() }
        // Flips the enabled state of the local audio track; before initWebRTC has created it, the
        // track is null and nothing changes.
        findViewById<MaterialButton>(R.id.btnMute).setOnClickListener {
            runOnUiThread {
                audioTrack?.let { it.setEnabled(!it.enabled()) }
            }
            toast("静音切换")
        }
        findViewById<MaterialButton>(R.id.btnVideoSwitch).setOnClickListener { toast("视频切换开发中") }
        try {
            if (incoming) {
                tvStatus.text = if (video) "视频通话连接中…" else "语音通话连接中…"
                startIncoming()
            } else {
                tvStatus.text = if (video) "正在发起视频通话…" else "正在发起语音通话…"
                startCall()
            }
        } catch (e: Throwable) { toast("通话启动失败: ${e.message}"); finish() }
    }

    private fun startCall() {
        // The permission request is asynchronous, so its result is not known when the coroutine
        // below starts.
        requestPerms()
        scope.launch {
            try {
                isCaller = true
                myUid = uid()
                // 创建信令频道
                val cr = withContext(Dispatchers.IO) { startCallSignal() }
                sigChannelId = cr.optJSONObject("data")?.optString("channelId") ?: throw Exception("频道为空")
                loadIceSuspend()
                // Inside this Main-dispatched coroutine, runOnUiThread runs the block at once, so
                // the peer connection exists (or init failed) before the ring is sent.
                runOnUiThread { try { initWebRTC() } catch (e: Throwable) { if (!destroyed) tvStatus.text = "通话初始化失败(可重试)" }; webRtcReady = true; maybeOfferAfterReady() }
                // 专线信令频道发送呼叫，私聊频道另发一份
                val ringC = JSONObject().apply { put("kind", "call"); put("action", "ring"); put("callId", callId); put("video", video) }
                // Only the dedicated channel's result decides success; the private-chat copy below
                // ignores failures.
                val sentSig = sendSignal(ringC)
                if (channelId.isNotBlank()) { try { withContext(Dispatchers.IO) { ImApi.sendRaw(token, channelId, 4, 1, ringC) } } catch (e: Throwable) {} }
                if (sentSig && !destroyed) {
                    tvStatus.text = "等待对方接听…"
                    signalingJob = scope.launch { receiveLoop() }
                    // Sends the ring again to both channels, so each channel receives it twice in
                    // total.
                    scope.launch { sendSignalDual(ringC) }
                    scope.launch { cancelUnansweredCall() }
                } else toast("无法发送呼叫").also { finish() }
            } catch (e: Exception) { if (!destroyed) { toast("呼叫失败: ${e.message}"); finish() } }
        }
    }

    /**
     * isCaller stays false here, so this side never sends a ring or an offer; it only answers the
     * offer that receiveLoop delivers.
     */
    private fun startIncoming() {
        requestPerms()
        scope.launch {
            try {
                myUid = uid()
                val cr = withContext(Dispatchers.IO) { startIncomingSignal() }
                sigChannelId = cr.optJSONObject("data")?.optString("channelId") ?: throw Exception("频道为空")
                loadIceSuspend()
                runOnUiThread { try { initWebRTC() } catch (e: Throwable) { if (!destroyed) tvStatus.text = "来电初始化失败(可重试)" }; webRtcReady = true; maybeOfferAfterReady() }
                signalingJob = scope.launch { receiveLoop() }
            } catch (e: Exception) { if (!destroyed) { toast("来电初始化失败: ${e.message}"); finish() } }
        }
    }

    /**
     * Marks the call resolved, sends hangup in the background on both channels, closes the
     * signalling channel and leaves. The sends are launched, not awaited, before the activity
     * finishes.
     */
    private fun endCall() {
        ResolvedCalls.mark(this, callId)
        // 专线信令频道与私聊频道各发一次挂断
        scope.launch { try { val b = JSONObject().apply { put("kind", "call"); put("action", "hangup"); put("callId", callId) }; sendSignal(b) } catch (e: Throwable) {} }
        if (channelId.isNotBlank()) scope.launch { try { withContext(Dispatchers.IO) { ImApi.sendRaw(token, channelId, 4, 1, JSONObject().apply { put("kind", "call"); put("action", "hangup"); put("callId", callId) }) } } catch (e: Throwable) {} }
        cleanupSignal(); finishAndReturn()
    }

    /**
     * Same hangup pair and signalling cleanup as endCall, but it does not mark ResolvedCalls and
     * finishes without opening MessageActivity.
     */
    fun resetAndFinish() {
        scope.launch { try { val b = JSONObject().apply { put("kind", "call"); put("action", "hangup"); put("callId", callId) }; sendSignal(b) } catch (e: Throwable) {} }
        if (channelId.isNotBlank()) scope.launch { try { withContext(Dispatchers.IO) { ImApi.sendRaw(token, channelId, 4, 1, JSONObject().apply { put("kind", "call"); put("action", "hangup"); put("callId", callId) }) } } catch (e: Throwable) {} }
        cleanupSignal(); finish()
    }

    /** 通话结束：返回 MessageActivity，跳转失败时仅 finish */
    private fun finishAndReturn() {
        // Reject and hangup arrive through ui.post and may run after onDestroy; this guard stops
        // them from starting another activity.
        if (destroyed) return
        if (channelId.isNotBlank() && peerUid.isNotBlank()) {
            try {
                startActivity(Intent(this, MessageActivity::class.java)
                    .putExtra("channelId", channelId)
                    .putExtra("channelType", 4)
                    .putExtra("channelName", peerName)
                    .putExtra("peerUid", peerUid)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            } catch (e: Exception) {}
        }
        finish()
    }

    /**
     * Set from the signal-start response. While it is blank, sendSignal returns false and
     * receiveLoop skips the dedicated-channel fetch.
     */
    var sigChannelId = ""
    /**
     * Asks the server to close this call's signalling channel. Errors are ignored.
     */
    internal fun cleanupSignal() { if (callId.isNotBlank()) scope.launch { try { withContext(Dispatchers.IO) { closeRtcSignal() } } catch (e: Throwable) {} } }

    /**
     * Any failure yields "" rather than an exception, so the call setup goes on with an empty
     * myUid.
     */
    private suspend fun uid(): String = withContext(Dispatchers.IO) {
        try {
            val j = ImApi.imToken(token); j.optJSONObject("data")?.optString("uid") ?: ""
        } catch (e: Throwable) { "" }
    }

    /**
     * Appends to iceServers and swallows every error; an empty result makes iceConfig fall back to
     * its built-in STUN entry.
     */
    private suspend fun loadIceSuspend() {
        try {
            val j = withContext(Dispatchers.IO) { ImApi.rtcConfig(token) }
            val arr = j.optJSONObject("data")?.optJSONArray("iceServers") ?: JSONArray()
            for (i in 0 until arr.length()) iceServers.add(arr.optJSONObject(i))
        } catch (e: Throwable) {}
    }

    /**
     * Sends only on the dedicated channel and returns the server's "success" flag; a blank channel
     * id or an exception gives false.
     */
    private suspend fun sendSignal(b: JSONObject): Boolean {
        if (sigChannelId.isBlank()) return false
        return try {
            val j = withContext(Dispatchers.IO) { ImApi.sendRaw(token, sigChannelId, 4, 1, b) }
            j.optBoolean("success", false)
        } catch (e: Exception) { false }
    }

    // 专线信令频道与私聊频道各发一份，任一成功即视为成功
    internal suspend fun sendSignalDual(b: JSONObject): Boolean {
        // One entry per non-blank channel. With both ids blank the list is empty and the result is
        // false. Example: dedicated fails and private succeeds gives [false, true], so the result
        // is true.
        val results = mutableListOf<Boolean>()
        if (sigChannelId.isNotBlank()) {
            var ok = false
            try { ok = withContext(Dispatchers.IO) { ImApi.sendRaw(token, sigChannelId, 4, 1, b) }.optBoolean("success", false) } catch (e: Exception) { ok = false }
            results.add(ok)
        }
        if (channelId.isNotBlank()) {
            var ok = false
            try { ok = withContext(Dispatchers.IO) { ImApi.sendRaw(token, channelId, 4, 1, b) }.optBoolean("success", false) } catch (e: Exception) { ok = false }
            results.add(ok)
        }
        return results.any { it }
    }

    /**
     * Polls every 2 s, reading both the dedicated signaling channel and the private chat channel.
     * The same signal can arrive on both, so offer and answer are each applied at most once per
     * loop through offerApplied and answerApplied. Only the callee applies an offer and only the caller
     * applies an answer.
     */
    internal suspend fun CoroutineScope.receiveLoop() {
        // 一次性标记：offer/answer 各只处理一次，防止重复处理
        var offerSeen = false
        // These flags are local to one loop run. Accept, reject, hangup and ICE messages have no
        // such guard and are handled every time a poll returns them.
        var offerApplied = false
        var answerApplied = false
        while (isActive) {
            // Waits before each poll, so the first fetch happens two seconds after the loop
            // starts.
            delay(2000)
            try {
                val j = if (sigChannelId.isNotBlank()) withContext(Dispatchers.IO) { fetchSigChannelHistory() } else null
                val msgs = j?.optJSONObject("data")?.optJSONArray("messages") ?: JSONArray()
                // 同时轮询私聊频道，作为信令备路
                val dmJ = if (channelId.isNotBlank()) withContext(Dispatchers.IO) { fetchChannelHistory() } else null
                val dmMsgs = dmJ?.optJSONObject("data")?.optJSONArray("messages") ?: JSONArray()
                logStep("poll sigLen=${msgs.length()} dmLen=${dmMsgs.length()} offerApplied=$offerApplied answerApplied=$answerApplied")
                // The dedicated channel's messages are processed first, then the private
                // channel's, in the same pass, so a signal present on both is seen twice.
                for (arr in listOf(msgs, dmMsgs)) { for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i)
                    // Skips this device's own messages and any without a sender.
                    if (m.optString("from_uid") == myUid || m.optString("from_uid").isBlank()) continue
                    // content 可能外包一层，取内层
                    val raw = m.opt("content"); val inner = if (raw is JSONObject) (raw.optJSONObject("content") ?: raw) else raw
                    val d = inner as? JSONObject ?: continue  // payload JSON 对象
                    val action = d.optString("action")
                    // callId 须匹配，避免串线
                    if (d.optString("callId") != callId) continue
                    when (action) {
                        "sdp-offer" -> { offerSeen = true; if (!offerApplied && !isCaller) { offerApplied = true; logStep("recv:offer once len=${d.optString("sdp").length}"); handleOffer(d.optString("sdp")) } }
                        "sdp-answer" -> { if (!answerApplied && isCaller) { answerApplied = true; logStep("recv:answer once len=${d.optString("sdp").length}"); handleAnswer(d.optString("sdp")) } }
                        "accept" -> { logStep("recv:accept"); ui.post { if (!connected) { connected = true; tvStatus.text = "已连接" } }
                            // 对端接听后由主叫发起 offer
                            if (isCaller) acceptedOut() }
                        "reject" -> { logStep("recv:reject"); ResolvedCalls.mark(this@CallActivity, callId); ui.post { toast("对方已拒绝"); finishAndReturn() } }
                        "hangup", "end" -> { logStep("recv:end"); ResolvedCalls.mark(this@CallActivity, callId); ui.post { toast("通话已结束"); finishAndReturn() } }
                        "ice" -> { logStep("recv:ice"); handleIce(d.optJSONObject("ice")) }
                    }
                } }
                if (!offerSeen) logStep("poll:no-offer-yet")
            } catch (e: Exception) { logStep("poll-ex: ${e.javaClass.simpleName}:${e.message}") }
        }
    }

    // 步骤日志：写入 logcat 并追加到私有目录的调试文件
    internal fun logStep(msg: String) {
        // Each line goes to logcat under KL_CALL and is appended to call_dbg.log in the app's
        // files directory with an epoch-millisecond prefix; write errors are ignored.
        try {
            Log.i("KL_CALL", msg)
            File(filesDir, "call_dbg.log").appendText("[${System.currentTimeMillis()}] $msg\n")
        } catch (e: Exception) {}
    }

    /**
     * Runs on the main thread. The order is: audio routing, factory initialization, EGL, codec
     * factories, local audio, optional camera, peer connection, tracks, renderers. Any exception
     * ends the activity.
     */
    private fun initWebRTC() {
        if (destroyed) return
        try {
            setupAudio()
            logStep("init:start video=$video")
            // initialize must run before PeerConnectionFactory.builder() is used below.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).setEnableInternalTracer(false).createInitializationOptions())
            logStep("init:factory-initialized")
            eglBase = EglBase.create()
            logStep("init:egl-created")
            try {
                val eb = eglBase!!
                val eglContext = eb.eglBaseContext
                val encFactory = DefaultVideoEncoderFactory(eglContext, /*enableIntelVp8Encoder*/ true, /*enableH264HighProfile*/ false)
                val codecs = encFactory.supportedCodecs
                logStep("init:enc-codecs=" + codecs.joinToString(",") { c -> "${c.name}:${c.params?.get("profile-level-id") ?: "-"}" })
                // 无可用硬件编码器时退回软件编码
                val finalEnc: VideoEncoderFactory = if (codecs.isEmpty()) SoftwareVideoEncoderFactory() else encFactory
                val dec = DefaultVideoDecoderFactory(eglContext)
                factory = PeerConnectionFactory.builder().setVideoEncoderFactory(finalEnc).setVideoDecoderFactory(dec).createPeerConnectionFactory()
            } catch (e: Exception) { logStep("init:factory-codec-ex ${e.message}"); factory = PeerConnectionFactory.builder().createPeerConnectionFactory() }
            logStep("init:factory-created")
            val audioConstraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            }
            audioSource = factory?.createAudioSource(audioConstraints)
            audioTrack = factory?.createAudioTrack("kAudio0", audioSource)
            // A null factory makes this throw, which the outer catch turns into "初始化失败" and
            // finish.
            localStream = factory?.createLocalMediaStream("s0") ?: throw Exception("无本地流")
            localStream?.addTrack(audioTrack)
            logStep("init:audio-track")
            // Camera permission is checked at this moment; a grant that arrives later from
            // requestPerms does not add video to this call.
            if (video && hasCameraPerm()) {
                val cap = createVideoCapturer()
                if (cap != null) {
                    // 视频采集失败不影响整个通话
                    try {
                        val vs = factory?.createVideoSource(false)
                        videoSource = vs
                        localVideoTrack = factory?.createVideoTrack("v0", vs)
                        videoCapturer = cap
                        val eb = eglBase!!
                        val sth = SurfaceTextureHelper.create("cap", eb.eglBaseContext)
                        surfaceTextureHelper = sth
                        // initialize must come before startCapture; capturerObserver feeds the
                        // captured frames into vs. The request is 1280x720 at 30 fps.
                        cap.initialize(sth, this, vs?.capturerObserver)
                        cap.startCapture(1280, 720, 30)
                        localStream?.addTrack(localVideoTrack)
                        logStep("init:video-track capture-started")
                    } catch (ve: Exception) { logStep("init:video-capture-ex ${ve.message}") }
                } else logStep("init:video-capturer-null")
            } else logStep("init:video-skip video=$video camPerm=${hasCameraPerm()}")
            val rtcConfig = iceConfig()
            logStep("init:ice ${rtcConfig.iceServers.size}")
            peerConnection = factory?.createPeerConnection(rtcConfig, createObserver())
            logStep("init:pc-created")
            // Both tracks are added under the stream id "s0", the same label as the local stream.
            audioTrack?.let { peerConnection?.addTrack(it, listOf("s0")) }  // 音频先
            logStep("init:audio-added")
            localVideoTrack?.let { peerConnection?.addTrack(it, listOf("s0")) }  // 视频后
            logStep("init:video-added")
            setupRenderers()
            logStep("init:renderers")
            localVideoTrack?.let { monitorVideoFrames("local", it) }
        } catch (e: Exception) { logStep("init:FAIL $e"); if (!destroyed) { toast("初始化失败"); finish() } }
    }

    /**
     * Example: {"urls":["turn:h"],"username":"u","credential":"p"} becomes one IceServer with that
     * username and password. Entries without urls or with an empty urls array are skipped.
     */
    private fun iceConfig(): PeerConnection.RTCConfiguration {
        val servers = mutableListOf<PeerConnection.IceServer>()
        for (s in iceServers) {
            val arr = s.optJSONArray("urls") ?: continue
            if (arr.length() == 0) continue
            val urls = (0 until arr.length()).map { arr.optString(it) }
            val b = PeerConnection.IceServer.builder(urls)
            if (s.has("username")) b.setUsername(s.optString("username"))
            if (s.has("credential")) b.setPassword(s.optString("credential"))
            servers.add(b.createIceServer())
        }
        // 未下发 ICE 配置时使用默认 STUN
        if (servers.isEmpty()) servers.add(PeerConnection.IceServer.builder(listOf("stun:203.0.113.24:3478")).createIceServer())
        return PeerConnection.RTCConfiguration(servers)
    }

    /**
     * WebRTC calls these on its own thread, so UI changes go through ui.post or runOnUiThread.
     */
    private fun createObserver() = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            logStep("ice-state:$state")
            if (state == PeerConnection.IceConnectionState.CONNECTED) ui.post { if (!connected) { connected = true; tvStatus.text = "已连接" } }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        // Each local candidate is sent at once on both channels as an "ice" signal; local
        // candidates are never buffered.
        override fun onIceCandidate(candidate: IceCandidate?) {
            if (candidate == null) return
            val ice = JSONObject().apply { put("sdpMid", candidate.sdpMid); put("sdpMLineIndex", candidate.sdpMLineIndex); put("sdp", candidate.sdp) }
            scope.launch { sendSignalDual(JSONObject().apply { put("kind", "call"); put("action", "ice"); put("callId", callId); put("ice", ice) }) }
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        // Only remote video tracks need a sink; each one renders into remoteView and its frame
        // count is logged.
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            val track = receiver?.track()
            if (track is VideoTrack) runOnUiThread { track.addSink(remoteView); monitorVideoFrames("remote", track) }
        }
    }

    /**
     * Returns true if an offer was started or the activity is already destroyed, and false if the
     * peer connection is missing or an offer was already sent.
     */
    private fun acceptedOut(): Boolean {
        accepted = true
        if (destroyed) return true  // 已销毁则不再发 offer
        if (peerConnection != null && !offerSent) {
            offerSent = true
            callerOffer()
            return true
        }
        return false
    }
    /**
     * Covers the case where the accept came before the peer connection existed. All five
     * conditions must hold, and offerSent is set before callerOffer so the offer happens only
     * once.
     */
    private fun maybeOfferAfterReady() {
        if (isCaller && accepted && peerConnection != null && !offerSent && !destroyed) { offerSent = true; callerOffer() }
    }

    /**
     * Chain: createOffer, then setLocalDescription with that offer, then send it. The SDP goes
     * only on the dedicated channel through sendSignal, whereas ICE candidates use both channels.
     */
    private fun callerOffer() {
        if (peerConnection == null) return
        runOnUiThread {
            val constraints = MediaConstraints()
            constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            peerConnection?.createOffer(object : SdpObserver {
                override fun onCreateSuccess(s: SessionDescription?) {
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(ss: SessionDescription?) {}
                        override fun onSetSuccess() {
                            // 本地描述设置成功后发送 offer
                            scope.launch { try { sendSignal(JSONObject().apply { put("kind", "call"); put("action", "sdp-offer"); put("callId", callId); put("sdp", s?.description ?: "") }) } catch (e: Throwable) {} }
                        }
                        override fun onCreateFailure(ss: String?) {}
                        override fun onSetFailure(ss: String?) {}
                    }, s)
                }
                override fun onSetSuccess() {}
                // A failed offer creation is only reported with a toast; offerSent stays true, so
                // no second offer is tried.
                override fun onCreateFailure(s: String?) { runOnUiThread { toast("sdp: $s") } }
                override fun onSetFailure(s: String?) {}
            }, constraints)
        }
    }

    /**
     * Callee side. It sets the remote offer, creates an answer, sets it locally, then sends it and
     * flushes buffered candidates. A blank SDP or a missing peer connection ends it here.
     */
    private fun handleOffer(sdp: String?) {
        if (sdp.isNullOrBlank() || peerConnection == null) {
            logStep("offer-skip blank/pcNull sdp=${sdp?.length ?: -1}")
            return
        }
        val desc = SessionDescription(SessionDescription.Type.OFFER, sdp)
        runOnUiThread {
            peerConnection?.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(s: SessionDescription?) {}
                override fun onSetSuccess() {
                    val c = MediaConstraints()
                    c.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    c.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                    peerConnection?.createAnswer(object : SdpObserver {
                        override fun onCreateSuccess(s: SessionDescription?) {
                            peerConnection?.setLocalDescription(object : SdpObserver {
                                override fun onCreateSuccess(ss: SessionDescription?) {}
                                override fun onSetSuccess() {
                                    // 本地描述设置成功后发送 answer，并补加暂存的远端候选
                                    scope.launch { try { sendSignal(JSONObject().apply { put("kind", "call"); put("action", "sdp-answer"); put("callId", callId); put("sdp", s?.description ?: "") }) } catch (e: Throwable) {} }
                                    flushPendingCandidates()
                                }
                                override fun onCreateFailure(ss: String?) {}
                                override fun onSetFailure(ss: String?) {}
                            }, s)
                        }
                        override fun onSetSuccess() {}
                        override fun onCreateFailure(s: String?) { runOnUiThread { toast("answer: $s") } }
                        override fun onSetFailure(s: String?) {}
                    }, c)
                }
                override fun onCreateFailure(s: String?) {}
                // A remote offer that cannot be set stops the chain, so no answer is sent.
                override fun onSetFailure(s: String?) { runOnUiThread { toast("offer: $s") } }
            }, desc)
        }
    }

    /**
     * Caller side. Once the remote answer is set, candidates buffered before it are added; a blank
     * SDP or a missing peer connection drops the answer.
     */
    private fun handleAnswer(sdp: String?) {
        if (sdp.isNullOrBlank() || peerConnection == null) { logStep("answer-skip blank/pcNull"); return }
        val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        runOnUiThread {
            peerConnection?.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(s: SessionDescription?) {}
                override fun onSetSuccess() { flushPendingCandidates() }
                override fun onCreateFailure(s: String?) {}
                override fun onSetFailure(s: String?) { runOnUiThread { toast("answer: $s") } }
            }, desc)
        }
    }

    // 远端描述就绪后，补加此前暂存的 ICE 候选
    internal fun flushPendingCandidates() {
        if (peerConnection == null) return
        runOnUiThread {
            // The list is copied and cleared before the candidates are added; a failing candidate
            // is skipped without stopping the others.
            val list = pendingRemoteCandidates.toList()
            pendingRemoteCandidates.clear()
            for (c in list) try { peerConnection?.addIceCandidate(c) } catch (e: Throwable) {}
        }
    }

    /**
     * A candidate that arrives before any peer connection exists is dropped, not buffered. A
     * missing sdpMLineIndex becomes 0.
     */
    private fun handleIce(ice: JSONObject?) {
        if (ice == null || peerConnection == null) return
        val candidate = IceCandidate(ice.optString("sdpMid"), ice.optInt("sdpMLineIndex"), ice.optString("sdp"))
        runOnUiThread {
            // 远端描述未设置时先暂存候选
            if (peerConnection?.remoteDescription == null) {
                pendingRemoteCandidates.add(candidate)
            } else {
                try { peerConnection?.addIceCandidate(candidate) } catch (e: Throwable) {}
            }
        }
    }

    /**
     * Switches to communication mode, tries Bluetooth SCO and turns the speakerphone on, ignoring
     * every error; teardownAudio in onDestroy reverses these settings.
     */
    private fun setupAudio() { try { (getSystemService(AUDIO_SERVICE) as AudioManager).apply { mode = AudioManager.MODE_IN_COMMUNICATION; try { startBluetoothSco() } catch (e: Throwable) {}; isSpeakerphoneOn = true } } catch (e: Throwable) {} }
    private fun teardownAudio() { try { (getSystemService(AUDIO_SERVICE) as AudioManager).apply { mode = AudioManager.MODE_NORMAL; isSpeakerphoneOn = false; try { stopBluetoothSco() } catch (e: Throwable) {} } } catch (e: Throwable) {} }

    // 统计 3 秒内收到的视频帧数，用于排查是否有画面
    internal fun monitorVideoFrames(tag: String, t: VideoTrack) {
        try {
            val count = AtomicInteger(0)
            // The counting sink stays attached after the log; at 30 fps the 3-second log would
            // show about 90 frames.
            t.addSink { _ -> count.incrementAndGet() }
            ui.postDelayed({ logStep("frames:$tag=${count.get()}") }, 3000)
        } catch (e: Exception) {}
    }

    /**
     * Both renderers share eglBase's context. The local view is mirrored and drawn over the remote
     * one; an audio-only call hides both views. A null eglBase throws here and ends the activity.
     */
    private fun setupRenderers() {
        try {
            remoteView.setVisibility(View.VISIBLE)
            localView.setVisibility(View.VISIBLE)
            runOnUiThread { remoteView.requestLayout(); localView.requestLayout() }
            val ctx = eglBase!!.eglBaseContext
            remoteView.init(ctx, null)
            localView.init(ctx, null)
            remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            localView.setMirror(true)
            localView.setZOrderMediaOverlay(true)
            if (video) { localVideoTrack?.addSink(localView) } else { localView.visibility = View.GONE; remoteView.visibility = View.GONE }
        } catch (e: Exception) { if (!destroyed) { toast("渲染初始化失败"); finish() } }
    }

    private fun createVideoCapturer(): CameraVideoCapturer? {
        // 优先 Camera1（前置优先），失败时用 Camera2 兜底
        var cap: CameraVideoCapturer? = null
        try {
            val c1 = Camera1Enumerator()
            val devs1 = c1.deviceNames
            // A front-facing camera is preferred; otherwise the first listed device is used.
            // Example: with two devices where only the second faces front, the second is chosen.
            for (d in devs1) if (c1.isFrontFacing(d)) { cap = c1.createCapturer(d, null); break }
            if (cap == null && devs1.isNotEmpty()) cap = c1.createCapturer(devs1[0], null)
            if (cap != null) logStep("camera:using-Camera1 devices=${devs1.size}")
        } catch (e: Exception) { logStep("camera:camera1-ex ${e.message}"); cap = null }
        if (cap != null) return cap
        try {
            val c2 = Camera2Enumerator(this)
            val devs2 = c2.deviceNames
            // No Camera2 devices means no capturer, so initWebRTC logs that and continues with
            // audio only.
            if (devs2.isEmpty()) {
                logStep("camera:camera2-no-devices")
                return null
            }
            for (d in devs2) if (c2.isFrontFacing(d)) { cap = c2.createCapturer(d, null); break }
            if (cap == null) cap = c2.createCapturer(devs2[0], null)
            logStep("camera:using-Camera2 cap=${cap != null}")
            return cap
        } catch (e: Exception) { logStep("camera:camera2-ex ${e.message}") }
        return null
    }

    private fun hasCameraPerm(): Boolean = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    /**
     * Asks for microphone access, and camera access too for video, with request code 200. Nothing
     * waits for the answer; initWebRTC checks camera permission again on its own.
     */
    private fun requestPerms() { val l = mutableListOf<String>(); if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) l.add(Manifest.permission.RECORD_AUDIO); if (video && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) l.add(Manifest.permission.CAMERA); if (l.isNotEmpty()) ActivityCompat.requestPermissions(this, l.toTypedArray(), 200) }

    /**
     * destroyed is set first so posted callbacks see it. Cancelling scope stops polling and
     * pending sends. Capture is stopped before the peer connection is closed and media objects are
     * disposed, and the renderers are released before eglBase, whose context they use. Each step
     * has its own try so one failure does not skip the rest.
     */
    override fun onDestroy() { destroyed = true; teardownAudio(); super.onDestroy(); scope.cancel(); try { videoCapturer?.stopCapture() } catch (e: Throwable) {}; try { peerConnection?.close() } catch (e: Throwable) {}; try { peerConnection?.dispose() } catch (e: Throwable) {}; peerConnection = null; try { localStream?.dispose() } catch (e: Throwable) {}; try { audioTrack?.dispose() } catch (e: Throwable) {}; try { localVideoTrack?.dispose() } catch (e: Throwable) {}; try { audioSource?.dispose() } catch (e: Throwable) {}; try { videoSource?.dispose() } catch (e: Throwable) {}; try { videoCapturer?.dispose() } catch (e: Throwable) {}; try { surfaceTextureHelper?.dispose() } catch (e: Throwable) {}; try { factory?.dispose() } catch (e: Throwable) {}; try { localView.release() } catch (e: Throwable) {}; try { remoteView.release() } catch (e: Throwable) {}; try { eglBase?.release() } catch (e: Throwable) {} }
    internal fun toast(m: String) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }
}
