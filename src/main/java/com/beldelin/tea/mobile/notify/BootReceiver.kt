/*
 * Restarts background work after the device boots or the app is updated. It reacts to four
 * broadcast actions, creates the notification channels, and then starts NotifService and
 * IncomingCallService, the latter looked up by name at runtime. Each step has its own catch-all
 * block, so one failing step does not stop the next.
 */
package com.beldelin.tea.mobile.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * 开机 / 升级后自启前台推送服务。
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        // A null intent or null action ends the method before anything is started.
        val act = intent?.action ?: return
        if (act != Intent.ACTION_BOOT_COMPLETED &&
            act != Intent.ACTION_MY_PACKAGE_REPLACED &&
            act != "android.intent.action.QUICKBOOT_POWERON" &&
            act != "com.htc.intent.action.QUICKBOOT_POWERON") {
            return
        }
        try { NotifHelper.ensureChannels(ctx) } catch (_: Throwable) {}
        try {
            val svc = Intent(ctx, NotifService::class.java)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc)
            else ctx.startService(svc)
        } catch (_: Throwable) {}
        // 同时尝试拉起来电服务
        try {
            val callSvcClz = Class.forName("com.beldelin.tea.mobile.IncomingCallService")
            val svc2 = Intent(ctx, callSvcClz)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc2)
            else ctx.startService(svc2)
        } catch (_: Throwable) {}
    }
}
