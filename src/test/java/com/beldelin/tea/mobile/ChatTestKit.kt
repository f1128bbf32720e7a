/*
 * Gives the chat screen tests their shared setup and helpers. start resets the backend, writes the
 * session prefs and stubs the read endpoint, so it must run before open. msg and history build
 * server messages and register them as the history reply. open launches MessageActivity for one
 * channel, and rows, laidOut and findView reach the rendered views.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Shared steps for the chat screen's tests: prefs as login leaves them, the server's history, opening a chat, its rows. */
object ChatKit {
    /**
     * The token written to prefs by start.
     */
    val TOKEN = "eyJ" + "c".repeat(40)
    private val app: Context get() = RuntimeEnvironment.getApplication()

    fun start() {
        Backend.start()
        Backend.reset()
        // The same prefs file and keys used by the other screen tests; uid u_me matches the
        // default channel id used by open.
        app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", TOKEN).putString("auth_user", "me").putString("uid", "u_me").commit()
        Backend.on("POST", "/api/im/messages/read", """{"success":true}""")
    }

    /**
     * Defaults are content type 1 and a timestamp one minute in the past, in seconds; content is
     * stored as given, so it may be a string or a JSON value.
     */
    fun msg(id: String, seq: Int, from: String, content: Any, type: Int = 1, ts: Long = System.currentTimeMillis() / 1000 - 60, name: String = "") =
        JSONObject().put("message_id", id).put("message_seq", seq).put("from_uid", from).put("from_name", name)
            .put("timestamp", ts).put("content", JSONObject().put("contentType", type).put("content", content))

    /**
     * Replaces the history reply; with no messages it returns an empty list.
     */
    fun history(vararg m: JSONObject) = Backend.on("GET", "/api/im/messages/history",
        JSONObject().put("success", true).put("data", JSONObject().put("messages", JSONArray(m.toList()))).toString())

    fun open(channel: String = "dm_u_me_u_bob", type: Int = 4, name: String = "Bob", peer: String = "u_bob") =
        Robolectric.buildActivity(MessageActivity::class.java, Intent(app, MessageActivity::class.java)
            .putExtra("channelId", channel).putExtra("channelType", type).putExtra("channelName", name).putExtra("peerUid", peer))
            .setup().get()

    /** The list's children once laid out in a phone-sized box. */
    fun laidOut(rv: RecyclerView): List<View> {
        // A RecyclerView creates its child rows during layout, so it is measured and laid out in a
        // 480×2000 box; rows beyond that height are not returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun rows(a: Activity) = laidOut(a.findViewById(R.id.messagesRv))

    /**
     * Fails with an exception if no request matched.
     */
    fun body(method: String, path: String) = JSONObject(Backend.take(method, path)!!.body.readUtf8())

    /**
     * Depth-first search, parent before children; returns the first match, or null if none
     * matches.
     */
    fun findView(v: View, pred: (View) -> Boolean): View? = if (pred(v)) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { findView(v.getChildAt(it), pred) } else null
}
