/*
 * Checks startup and boot handling under Robolectric. Creating the application must register the
 * message and call notification channels, set a default uncaught exception handler and start
 * NotifService. BootReceiver must start the service for the boot-completed action and for nothing
 * else.
 */
package com.beldelin.tea.mobile

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.beldelin.tea.mobile.notify.BootReceiver
import com.beldelin.tea.mobile.notify.NotifService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Robolectric creates the application before each test, so its onCreate has already run here.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appOnCreateMakesChannelsAndStartsNotifService() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel("message"))
        assertNotNull(nm.getNotificationChannel("call"))
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler())
        // nextStartedService returns the earliest recorded start, which must be NotifService.
        assertEquals(NotifService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun bootStartsNotifServiceUnrelatedActionStartsNothing() {
        // Clears the start made during app creation, so only the receiver's own start can be seen.
        shadowOf(app).clearStartedServices()
        BootReceiver().onReceive(app, Intent("android.intent.action.AIRPLANE_MODE"))
        // An unrelated action must start no service.
        assertNull(shadowOf(app).nextStartedService)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(NotifService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
