/*
 * Drives the HMS push service, the boot receiver and the default uncaught-exception handler under
 * Robolectric, and checks what each one visibly does. Before each test, setUp starts and resets
 * Backend and writes a token into the app's shared preferences, so the token-registration test can
 * match the Authorization header against it. Each push test builds a fresh HmsPushService and
 * calls its callbacks directly. Results are read back from Backend's recorded requests, from the
 * activities and services the shadow application started, and from the shadow NotificationManager.
 */
package com.beldelin.tea.mobile

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.notify.BootReceiver
import com.beldelin.tea.mobile.notify.HmsPushService
import com.beldelin.tea.mobile.notify.NotifService
import com.huawei.hms.push.RemoteMessage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push (token, call and message pushes), boot start and the crash log. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A fixed 63-character token. setUp stores it, and newPushTokenIsRegistered expects it back as
     * "Bearer $t".
     */
    private val t = "eyJ" + "p".repeat(60)
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        // commit writes synchronously, unlike apply, so the token is in place before any service
        // built below reads preferences.
        app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit().putString("***", t).commit()
    }

    /**
     * create() runs the service's onCreate, so each call yields a freshly initialised
     * HmsPushService.
     */
    private fun push() = Robolectric.buildService(HmsPushService::class.java).create().get()

    @Test
    fun newPushTokenIsRegistered() {
        Backend.on("POST", "/api/push/register", """{"success":true}""")
        push().onNewToken("hms-tok-1")
        // The registration request is awaited by polling Backend for up to 5000 ms in 20 ms steps,
        // instead of being read once right after onNewToken.
        val end = System.currentTimeMillis() + 5000
        while (Backend.take("POST", "/api/push/register") == null && System.currentTimeMillis() < end) Thread.sleep(20)
        val req = Backend.take("POST", "/api/push/register")!!
        // The value stored in setUp must be sent as the bearer credential.
        assertEquals("Bearer $t", req.getHeader("Authorization"))
        val b = JSONObject(req.body.readUtf8())
        assertEquals("hms-tok-1", b.getString("token"))
        assertEquals("hms", b.getString("platform"))
    }

    @Test
    fun callPushOpensIncomingScreenWithCallerKindAndIds() {
        // The payload is a JSON string with type call, the caller's uid, the call kind and the
        // call and channel ids.
        push().onMessageReceived(RemoteMessage("""{"type":"call","from_uid":"u2abcdefgh","callType":"audio","callId":"c7","channelId":"dm1"}"""))
        val i = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, i.component?.className)
        assertEquals("c7", i.getStringExtra("callId"))
        assertEquals("dm1", i.getStringExtra("channelId"))
        val a = Robolectric.buildActivity(IncomingCallActivity::class.java, i).setup().get()
        // The caller shown is the first 8 characters of from_uid, so u2abcdefgh becomes u2abcdef.
        assertEquals("u2abcdef", a.findViewById<TextView>(R.id.icName).text.toString())
        // callType audio selects the voice-call invitation text.
        assertEquals("邀请你语音通话", a.findViewById<TextView>(R.id.icStatus).text.toString())
    }

    @Test
    fun messagePushNotifiesOnMessageChannelAndOpensApp() {
        push().onMessageReceived(RemoteMessage("""{"type":"message","title":"Alice","body":"你好"}"""))
        // 9001 is the notification id the message push is expected to post under.
        val n = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(9001)
        assertNotNull(n)
        assertEquals("message", n.channelId)
        assertEquals("Alice", n.extras.getString("android.title"))
        assertEquals("你好", n.extras.getString("android.text"))
        // The notification's content intent targets MainActivity. The next assertion checks that
        // no activity was started straight away.
        assertEquals("com.beldelin.tea.mobile.MainActivity", shadowOf(n.contentIntent).savedIntent.component?.className)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bootStartsNotificationAndIncomingCallServices() {
        // Clearing earlier services means the next two reads see only what the boot broadcast
        // starts, in this order: NotifService, then IncomingCallService.
        shadowOf(app).clearStartedServices()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(NotifService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun uncaughtExceptionIsWrittenToCrashLog() {
        val f = File(app.filesDir, "crash.log")
        // Deleting the log first means the assertion can only pass on text written by this call.
        f.delete()
        // The handler is called directly with a made-up exception. The !! fails if no default
        // handler was installed once the application was created.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom-42"))
        assertTrue(f.readText().contains("IllegalStateException: boom-42"))
    }
}
