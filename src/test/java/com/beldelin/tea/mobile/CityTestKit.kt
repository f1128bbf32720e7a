package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Shared steps for the city screens' tests: prefs as login leaves them, waiting, dialogs, requests. */
object CityKit {
    val TOKEN = "eyJ" + "c".repeat(60)
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun start() {
        Backend.start(); Backend.reset(); ShadowToast.reset()
        app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", TOKEN).putString("auth_user", """{"uid":"u1","nickname":"我"}""").commit()
    }

    /** Runs the main looper until [cond] holds (the IO calls answer on their own threads), up to 5 s. */
    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(cond).getOrDefault(false)) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; toast=${ShadowToast.getTextOfLatestToast()}")
    }

    fun toast(s: String) { until("toast $s") { ShadowToast.getTextOfLatestToast() == s }; ShadowToast.reset() }

    /** The request's JSON body once it has arrived. */
    fun sent(method: String, path: String): JSONObject {
        until("$method $path") { Backend.take(method, path) != null }
        val r = Backend.take(method, path)!!
        check(r.getHeader("Authorization") == "Bearer $TOKEN")
        return JSONObject(r.body.readUtf8().ifBlank { "{}" })
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun pickItem(i: Int) { shadowOf(dialog()).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle() }

    fun press(which: Int) { dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** The dialog's own view's n-th child (the forms the screens build). */
    fun field(n: Int): View = (shadowOf(dialog()).view as ViewGroup).getChildAt(n)

    fun fill(vararg texts: String) = texts.forEachIndexed { i, s -> (field(i) as TextView).text = s }

    fun city(role: String = "member"): MCityActivity {
        Backend.on("GET", "/api/city/c1", """{"data":{"name":"杭州","myRole":"$role"}}""")
        val i = Intent(app, MCityActivity::class.java).putExtra("cityId", "c1").putExtra("cityName", "杭州")
        // The role arrives with the city's detail; the admin menus open only once it is in.
        return Robolectric.buildActivity(MCityActivity::class.java, i).setup().get()
            .also { a -> until("role") { a.findViewById<TextView>(R.id.mcRole).text.isNotEmpty() } }
    }
}
