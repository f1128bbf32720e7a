/*
 * Keeps a foreground service alive by posting a notification titled with the app's label, built by
 * NotifHelper.
 */
package com.beldelin.tea.mobile.notify

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * 前台推送服务：常驻通知保活，由 App 启动与 BootReceiver 开机自启。
 */
class NotifService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = NotifHelper.msgNotification(this, applicationInfo.loadLabel(packageManager).toString(), "消息推送服务运行中", 0)
        startForeground(NotifHelper.NOTIF_ID_FOREGROUND, n)
        // START_STICKY asks the system to recreate the service after a kill; onStartCommand
        // ignores the intent, so a null one is fine.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
