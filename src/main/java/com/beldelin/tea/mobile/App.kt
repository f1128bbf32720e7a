package com.beldelin.tea.mobile

import android.app.Application
import com.beldelin.tea.mobile.notify.CrashLogger
import com.beldelin.tea.mobile.notify.NotifHelper
import com.beldelin.tea.mobile.notify.NotifService
import com.tencent.tauth.Tencent

/**
 * 应用入口：初始化通知渠道、崩溃日志、通知服务与腾讯 SDK。
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // 通知渠道 + 崩溃日志
        NotifHelper.ensureChannels(this)
        CrashLogger.install(this)
        // 启动通知服务，失败则忽略
        try { startService(android.content.Intent(this, NotifService::class.java)) } catch (_: Throwable) {}
        // 告知腾讯 SDK 用户已授权
        Tencent.setIsPermissionGranted(true)
        // 兜底：未捕获异常写入内部存储的 crash.log
        val app = this
        // This wraps whatever default handler was set before, including any set in
        // CrashLogger.install, and passes the exception on to it; writeText overwrites, so
        // crash.log keeps only the latest trace.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                val ts = android.text.format.DateFormat.format(
                    "yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())
                java.io.File(app.filesDir, "crash.log")
                    .writeText("[$ts] $sw\n")
            } catch (_: Exception) {}
            if (prev != null) {
                prev.uncaughtException(t, e)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(10)
            }
        }
    }
}
