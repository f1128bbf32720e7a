package com.beldelin.tea.mobile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the community screens' tests: the prefs a signed-in app holds, starting a screen, reading views. */
internal object CommunityUi {
    val TOKEN = "eyJ" + "c".repeat(60)
    const val UID = "20001"

    fun signIn() {
        Backend.start()
        Backend.reset()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", 0).edit()
            .putString("***", TOKEN).putString("auth_user", "茶友").putString("uid", UID).commit()
    }

    fun <T : Activity> start(c: Class<T>, vararg extras: Pair<String, String>): T {
        val i = Intent(RuntimeEnvironment.getApplication(), c)
        extras.forEach { i.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(c, i).setup().get()
    }

    /** Every text under [v], joined by newlines. */
    fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /** The first view under [v] whose text is [t]. */
    fun find(v: View, t: String): View? = when {
        v is TextView && v.text.toString() == t -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), t) }
        else -> null
    }

    fun dialogText(d: Dialog = ShadowDialog.getLatestDialog()) = texts(d.window!!.decorView)

    /** Row views of a RecyclerView, after layout. */
    fun rows(a: Activity, id: Int, n: Int): List<View> {
        val rv = a.findViewById<RecyclerView>(id)
        waitUntil {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
            rv.layout(0, 0, 1080, rv.measuredHeight); rv.childCount >= n
        }
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The JSON body of the latest [method] [path] request, once it came; checks the Bearer token. */
    fun sent(method: String, path: String): JSONObject {
        waitUntil { Backend.take(method, path) != null }
        val r = Backend.take(method, path)!!
        assertEquals("Bearer $TOKEN", r.getHeader("Authorization"))
        return JSONObject(r.body.readUtf8().ifEmpty { "{}" })
    }
}
