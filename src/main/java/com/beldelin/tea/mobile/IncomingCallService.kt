package com.beldelin.tea.mobile

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.beldelin.tea.mobile.fix.ResolvedCalls
import com.beldelin.tea.mobile.notify.NotifHelper
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 来电前台服务：每 2 秒轮询私聊频道里的通话信令，发现对方发来的 ring 就拉起 IncomingCallActivity。
 * 每个 callId 只拉起一次（markSeen / ResolvedCalls）；之后已挂断、取消或拒绝的来电不再弹出。
 */
class IncomingCallService : Service() {
    companion object {
        private val seen: MutableSet<String> = Collections.synchronizedSet(HashSet())

        /** 标记来电已展示/已处理，不再拉起。 */
        fun markSeen(callId: String) { if (callId.isNotBlank()) seen.add(callId) }
    }

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var watchJob: Job? = null
    private var myUid = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = NotifHelper.msgNotification(this, applicationInfo.loadLabel(packageManager).toString(), "来电服务运行中", 0)
        startForeground(NotifHelper.NOTIF_ID_FOREGROUND, n)
        if (watchJob?.isActive != true) watchJob = scope.launch {
            while (isActive) {
                try { poll() } catch (_: Exception) {}
                delay(2000)
            }
        }
        return START_STICKY
    }

    /** 与通话界面同一路：私聊频道（channelType 4）的历史消息，content 可能外包一层。 */
    private suspend fun poll() {
        val token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""
        if (token.isBlank()) return
        if (myUid.isBlank()) myUid = ImApi.imToken(token).optJSONObject("data")?.optString("uid") ?: ""
        val dms = ImApi.channels(token).optJSONObject("data")?.optJSONArray("dms") ?: return
        for (i in 0 until dms.length()) {
            val channelId = dms.optJSONObject(i)?.optString("channel_id") ?: continue
            if (channelId.isBlank()) continue
            val msgs = ImApi.history(token, channelId, 4, 0).optJSONObject("data")?.optJSONArray("messages") ?: continue
            val rings = mutableListOf<Pair<String, JSONObject>>()
            val ended = HashSet<String>()
            for (j in 0 until msgs.length()) {
                val m = msgs.optJSONObject(j) ?: continue
                val fromUid = m.optString("from_uid")
                val raw = m.opt("content"); val d = (if (raw is JSONObject) (raw.optJSONObject("content") ?: raw) else raw) as? JSONObject ?: continue
                if (d.optString("kind") != "call") continue
                when (d.optString("action")) {
                    "ring" -> if (fromUid.isNotBlank() && fromUid != myUid) rings.add(fromUid to d)
                    "cancel", "hangup", "reject", "end" -> ended.add(d.optString("callId"))
                }
            }
            for ((fromUid, d) in rings) {
                val callId = d.optString("callId")
                if (callId.isBlank() || callId in ended || callId in seen || ResolvedCalls.isResolved(this, callId)) continue
                markSeen(callId)
                startActivity(Intent(this, IncomingCallActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("callId", callId)
                    .putExtra("fromUid", fromUid)
                    .putExtra("channelId", channelId)
                    .putExtra("video", d.optBoolean("video"))
                    .putExtra("authorName", d.optString("authorName").ifBlank { null }))
            }
        }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    override fun onBind(intent: Intent?): IBinder? = null
}
