/*
 * A background foreground service that keeps polling a server for pending storage slices and saves
 * each one's encrypted text as a file under filesDir/tea_contribute. One coroutine loop on the IO
 * dispatcher sends a heartbeat, fetches pending slices, writes the new ones within a 10G byte
 * budget, and reports each stored slice, then waits 20 seconds. The token and the running byte
 * count are shared state, read and updated only from that loop.
 */
package com.beldelin.tea.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * DDFS 贡献节点服务:后台轮询待存分片,将分片密文落入
 * filesDir/tea_contribute/,用量上限 10G。
 */
class DdfsNodeService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels it to stop
     * the loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var token = ""
    private val POLL_MS = 20_000L
    private val QUOTA_BYTES = 10L * 1024 * 1024 * 1024   // 10G
    private var usedBytes = 0L

    private fun contribDir() = File(filesDir, "tea_contribute").apply { mkdirs() }

    override fun onCreate() {
        super.onCreate()
        // The token is read once per service creation, so a blank token makes every later
        // heartbeat and poll return early.
        token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""
        createChannel()
        startForegroundCompat()
        scope.launch {
            // The byte count starts from the lengths of the files directly in the directory; a
            // null listing counts as 0.
            usedBytes = contribDir().listFiles()?.sumOf { it.length() } ?: 0L
            while (isActive) {
                // Each step is wrapped so an exception in one round does not end the loop.
                runCatching { heartbeat() }
                runCatching { pollAndStore() }
                delay(POLL_MS)
            }
        }
    }

    /** 轻心跳 */
    private suspend fun heartbeat() {
        if (token.isBlank()) return
        runCatching { ImApi.ddfsHeartbeat(token) }
    }

    private suspend fun pollAndStore() {
        if (token.isBlank()) return
        val r = runCatching { ImApi.ddfsPending(token) }.getOrNull() ?: return
        val slices = r.optJSONObject("data")?.optJSONArray("slices") ?: return
        for (i in 0 until slices.length()) {
            val s = slices.optJSONObject(i) ?: continue
            val root = s.optString("rootHash")
            val idx = s.optInt("sliceIdx", -1)
            val enc = s.optString("encrypted")
            val size = s.optLong("size", 0)
            // sliceIdx defaults to -1 when absent, so a slice without an index is skipped here.
            if (root.isBlank() || idx < 0 || enc.isBlank()) continue
            // This uses the server-reported size: with 10G−100 bytes used, a 200-byte slice is
            // skipped, while a missing size (0) always passes.
            if (usedBytes + size > QUOTA_BYTES) {
                // 配额满,标记后跳过该分片
                s.put("__quota_exceeded", true)
                continue
            }
            val dir = contribDir()
            // Root "ab" with index 3 gives "ab_3.enc", so a repeated pair maps to the same file.
            val out = File(dir, "${root}_${idx}.enc")
            if (!isDirectChild(dir, out)) continue
            // Only a non-empty file counts as already stored; an empty one is written again.
            if (out.exists() && out.length() > 0) {
                // 已存过:仅再回报 received
                runCatching { ImApi.ddfsReceived(token, root, idx) }
                continue
            }
            runCatching {
                out.writeText(enc)           // 直接落密文
                // The counter grows by the written file's length, not by the reported size.
                usedBytes += out.length()
                // 回报后端:该 (root,idx) 已收到
                ImApi.ddfsReceived(token, root, idx)
            }
        }
    }

    private fun isDirectChild(dir: File, f: File): Boolean = runCatching {
        // A root containing path separators resolves to another parent and gives false; an IO
        // error also gives false.
        f.canonicalFile.parentFile == dir.canonicalFile
    }.getOrDefault(false)

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel("ddfs", "分布式存储", NotificationManager.IMPORTANCE_LOW))
        }
    }

    private fun startForegroundCompat() {
        val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, "ddfs").setContentTitle("昆仑茶馆").setContentText("贡献 10G 分布式存储服务运行中")
                .setSmallIcon(android.R.drawable.ic_menu_save).setPriority(Notification.PRIORITY_LOW).build()
        else @Suppress("DEPRECATION")
            Notification.Builder(this).setContentTitle("昆仑茶馆").setContentText("贡献 10G 分布式存储服务运行中")
                .setSmallIcon(android.R.drawable.ic_menu_save).build()
        // The notification uses channel "ddfs", created just before in createChannel.
        startForeground(1003, n)
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
