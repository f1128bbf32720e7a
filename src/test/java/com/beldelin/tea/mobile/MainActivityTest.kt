/*
 * Starts MainActivity from the app's launcher intent under Robolectric and checks how it reflects
 * a saved login in beldelin_tea_pref: signed out it shows 未登录 and hides the chat button, and
 * signed in it names the user and its buttons start the login and chats screens.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.view.View
import android.widget.TextView
import com.beldelin.tea.mobile.fix.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        // getLaunchIntentForPackage resolves the manifest's launcher entry, so the assertion
        // confirms MainActivity is the declared launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun withoutTokenShowsSignedOutAndHidesChat() {
        val a = launch()
        assertEquals("未登录", a.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnGoChat).visibility)
    }

    @Test
    fun withTokenShowsUserAndButtonsStartTheirScreens() {
        // Written before launch so the status is built from this token and user.
        app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", "eyJtoken").putString("auth_user", "茶友").commit()
        val a = launch()
        // Only the first line of the status text is compared.
        assertEquals("已登录：茶友", a.findViewById<TextView>(R.id.tvStatus).text.lines().first())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnGoChat).visibility)
        a.findViewById<View>(R.id.btnGoLogin).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.btnGoChat).performClick()
        assertEquals(ChatsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
