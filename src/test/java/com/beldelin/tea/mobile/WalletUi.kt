package com.beldelin.tea.mobile

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the wallet-area tests: the prefs a signed-in app holds, waiting, reading views. */
internal object WalletUi {
    val TOKEN = "eyJ" + "w".repeat(60)
    const val UID = "10001"

    /** What login and HomeActivity leave in the prefs: token, user name, uid. */
    fun signIn() {
        Backend.start()
        Backend.reset()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", 0).edit()
            .putString("***", TOKEN).putString("auth_user", "茶友").putString("uid", UID).commit()
    }

    /** Runs the main looper until [cond] holds (the app's IO coroutines post back to it), at most 5 s. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(cond).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** Every visible text under [v], joined by newlines. */
    fun texts(v: View): String = when {
        v is TextView -> v.text.toString()
        v is ViewGroup -> (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /** Row [i] of a RecyclerView, after layout. */
    fun row(a: Activity, rvId: Int, i: Int): View {
        val rv = a.findViewById<RecyclerView>(rvId)
        until { rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0); rv.layout(0, 0, 1080, rv.measuredHeight); rv.childCount > i }
        return rv.getChildAt(i)
    }

    /** The JSON body of the latest [method] [path] request, checking its Bearer token. */
    fun sent(method: String, path: String): JSONObject {
        val r = Backend.take(method, path) ?: throw AssertionError("no $method $path")
        assertEquals("Bearer $TOKEN", r.getHeader("Authorization"))
        return JSONObject(r.body.readUtf8().ifEmpty { "{}" })
    }
}
