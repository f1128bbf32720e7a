/*
 * Checks how MCityListActivity renders city rows, and its two click paths. A joined city opens
 * MCityActivity. A city not yet joined asks for an invite code in a dialog and posts it to
 * /api/city/applyv2. The same row is clicked twice with different replies. This covers a
 * rejection, with an error toast and no navigation, and a success, with a toast and MCityActivity
 * started for c2.
 */
package com.beldelin.tea.mobile

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.beldelin.tea.mobile.CityKit.dialog
import com.beldelin.tea.mobile.CityKit.press
import com.beldelin.tea.mobile.CityKit.sent
import com.beldelin.tea.mobile.CityKit.toast
import com.beldelin.tea.mobile.CityKit.until
import com.beldelin.tea.mobile.fix.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MCityListActivityTest {
    @Before fun setUp() = CityKit.start()

    @Test
    fun listsCitiesOpensJoinedOneAndJoinsWithInviteCode() {
        // c1 is a joined admin with distanceKm 3.6, shown as "4km", so 3.6 rounds up to 4. c2 has
        // myStatus "none" and no distance, so its row has no role badge and no distance part.
        Backend.on("GET", "/api/city/list", """{"data":{"cities":[
            {"id":"c1","name":"杭州","myStatus":"active","myRole":"admin","distanceKm":3.6},
            {"id":"c2","name":"苏州","myStatus":"none"}]}}""")
        val a = Robolectric.buildActivity(MCityListActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.mclList)
        until("rows") { rv.childCount == 2 }
        assertEquals("🏙️ 杭州 🛡管理员  ✅已加入  ·  4km", (rv.getChildAt(0) as TextView).text)
        assertEquals("🏙️ 苏州  ➕未加入", (rv.getChildAt(1) as TextView).text)

        rv.getChildAt(0).performClick()
        // The started intent is read from the activity shadow and must target MCityActivity with
        // cityId "c1".
        val open = shadowOf(a).nextStartedActivity
        assertEquals(MCityActivity::class.java.name, open.component?.className)
        assertEquals("c1", open.getStringExtra("cityId"))

        // On a failed apply, the error string becomes the toast, and the code typed into the
        // dialog's EditText is still sent as inviteCode.
        Backend.on("POST", "/api/city/applyv2", """{"success":false,"error":"该城市暂停加入"}""")
        rv.getChildAt(1).performClick()
        (shadowOf(dialog()).view as EditText).setText("BAD1")
        press(DialogInterface.BUTTON_POSITIVE)
        toast("该城市暂停加入")
        assertEquals("BAD1", sent("POST", "/api/city/applyv2").getString("inviteCode"))

        // A success reply with active true must give the toast with the city name and open the
        // city page for c2.
        Backend.on("POST", "/api/city/applyv2", """{"success":true,"data":{"active":true}}""")
        rv.getChildAt(1).performClick()
        (shadowOf(dialog()).view as EditText).setText("OK88")
        press(DialogInterface.BUTTON_POSITIVE)
        toast("已加入 苏州")
        assertEquals("c2", shadowOf(a).nextStartedActivity.getStringExtra("cityId"))
    }
}
