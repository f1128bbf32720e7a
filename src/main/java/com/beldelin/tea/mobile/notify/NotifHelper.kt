/*
 * Builds and posts the app's notifications. ensureChannels registers a message channel and a call
 * channel on Android 8 and later. msgNotification builds a tap-to-open notification on the message
 * channel, and showMessage posts it under a chosen id. Both builders call ensureChannels
 * themselves, so callers need no setup step first.
 */
package com.beldelin.tea.mobile.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

object NotifHelper {
    const val CH_MSG = "message"
    const val CH_CALL = "call"
    /**
     * Posting again with the same id replaces the notification on screen rather than adding
     * another.
     */
    const val NOTIF_ID_FOREGROUND = 9000
    const val NOTIF_ID_MESSAGE = 9001
    const val NOTIF_ID_CALL = 9002
    const val REQ_OPEN_APP = 1001

    /** 创建消息/通话两个通知渠道，可重复调用。 */
    fun ensureChannels(ctx: Context) {
        // Below API 26 there are no channels; on those versions priority is set on each
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val ringSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        val audioAttr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        // An existing channel is left untouched, so repeated calls are cheap, and edits here do
        // not alter a channel that was already created.
        if (nm.getNotificationChannel(CH_MSG) == null) {
            NotificationChannel(CH_MSG, "消息", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "私信与群聊消息提醒"
                enableVibration(true)
                // Times alternate off and on in milliseconds: wait 0, buzz 300, pause 200, buzz
                // 300.
                vibrationPattern = longArrayOf(0, 300, 200, 300)
                setSound(defaultSound, audioAttr)
                enableLights(true)
                setShowBadge(true)
            }.also(nm::createNotificationChannel)
        }
        if (nm.getNotificationChannel(CH_CALL) == null) {
            val ringAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()
            NotificationChannel(CH_CALL, "通话", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "语音/视频来电"
                enableVibration(true)
                // Ring-style pattern: start at once, then five 1000 ms buzzes with 1000 ms pauses
                // between them.
                vibrationPattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000)
                setSound(ringSound, ringAttr)
                setBypassDnd(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }.also(nm::createNotificationChannel)
        }
    }

    fun msgNotification(ctx: Context, title: String, body: String, unread: Int): Notification {
        ensureChannels(ctx)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. The fixed request
        // code plus FLAG_UPDATE_CURRENT make these notifications share one PendingIntent that is
        // refreshed on each build.
        val openIntent = PendingIntent.getActivity(
            ctx, REQ_OPEN_APP,
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= 26)
            Notification.Builder(ctx, CH_MSG) else Notification.Builder(ctx)
        builder.setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .setNumber(unread)
            .setShowWhen(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            builder.setPriority(Notification.PRIORITY_HIGH)
        }
        return builder.build().apply {
            // number is assigned again on the built object only for a positive count, and
            // runCatching drops any error from that assignment.
            if (unread > 0) runCatching { number = unread }
        }
    }

    fun showMessage(ctx: Context, title: String, body: String, unread: Int,
                    id: Int = NOTIF_ID_MESSAGE) {
        try {
            ensureChannels(ctx)
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Any failure is swallowed, so a caller such as the push handler continues
            // undisturbed.
            nm.notify(id, msgNotification(ctx, title, body, unread))
        } catch (_: Throwable) {}
    }
}
