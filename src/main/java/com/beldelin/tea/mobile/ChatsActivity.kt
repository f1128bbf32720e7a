/*
 * Shows the signed-in user's group and direct conversations in a list, fetched through
 * ImApi.channels and refetched every 25 seconds by a coroutine that lives until onDestroy cancels
 * the scope. The stored token, the shared convos list and the adapter built from it are the state
 * every load and bind works from. Tapping a row opens MessageActivity with that conversation's id,
 * type, name and peer uid. A user picker dialog asks ImApi.ensurePrivate for a private channel
 * with the chosen user, then opens it the same way.
 */
package com.beldelin.tea.mobile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.RoundedCornersTransformation
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.media.Avatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ChatsActivity : AppCompatActivity() {
    /**
     * Main dispatcher lets loadChannels touch views directly; SupervisorJob keeps one failed child
     * from cancelling the polling loop.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var token: String = ""

    /**
     * Groups default to type 3 and direct chats to type 4; peerUid stays empty for groups.
     */
    data class Convo(val id: String, val type: Int, val name: String, val peerUid: String, val avatar: String = "", val lastMsg: String = "", val lastTs: Long = 0)
    private val convos = mutableListOf<Convo>()
    private lateinit var convosRv: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chats)
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // A missing preference yields an empty token, which the blank check below rejects.
        token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""
        convosRv = findViewById(R.id.convosRv)
        // Returning here skips the layout manager and both coroutines, so no network call runs
        // without a token.
        if (token.isBlank()) { toast("请先登录"); finish(); return }
        convosRv.layoutManager = LinearLayoutManager(this)

        // Errors are swallowed; since convos is cleared only after the fetch returns, a failed
        // fetch leaves the previous list on screen.
        scope.launch { try { loadChannels() } catch (_: Throwable) {} }

        // 轮询刷新会话列表（25秒）
        scope.launch {
            // delay is cancellable, so cancelling the scope ends this loop mid-wait.
            while (isActive) {
                delay(25000)
                try { loadChannels() } catch (_: Throwable) {}
            }
        }
    }

    private suspend fun loadChannels() {
        var j = ImApi.channels(token)
        // The payload may be wrapped in "data"; if not, the top-level object is used as is.
        j.optJSONObject("data")?.let { j = it }
        convos.clear()
        forEachArr(j.optJSONArray("groups") ?: JSONArray()) { c ->
            val id = c.optString("id"); val type = c.optInt("type", 3); val name = c.optString("name")
            // avatarUrl is preferred and avatar is the fallback when it is blank.
            val avatar = c.optString("avatarUrl").ifBlank { c.optString("avatar") }
            val lastMsg = c.optString("lastMsg"); val lastTs = c.optLong("lastTs", 0)
            convos.add(Convo(id, type, name, "", avatar, lastMsg, lastTs))
        }
        forEachArr(j.optJSONArray("dms") ?: JSONArray()) { c ->
            val id = c.optString("id"); val type = c.optInt("type", 4); val name = c.optString("name"); val peerUid = c.optString("peerUid"); val avatar = c.optString("avatar")
            val lastMsg = c.optString("lastMsg"); val lastTs = c.optLong("lastTs", 0)
            convos.add(Convo(id, type, name, peerUid, avatar, lastMsg, lastTs))
        }
        // Newest first; entries with lastTs 0 sink to the end, and the stable sort keeps groups
        // ahead of DMs on ties.
        convos.sortByDescending { it.lastTs }
        // A fresh adapter is set on each load rather than notifying the old one.
        convosRv.adapter = convoAdapter()
    }

    inner class ConvoVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tv: TextView = v.findViewById(R.id.tvConvoName)
        private val prev: TextView = v.findViewById(R.id.tvConvoPreview)
        private val tvTime: TextView = v.findViewById(R.id.tvConvoTime)
        private val imgAvatar: com.google.android.material.imageview.ShapeableImageView = v.findViewById(R.id.imgAvatar)
        private val tvLetter: TextView = v.findViewById(R.id.tvAvatarLetter)
        fun bind(c: Convo) {
            tv.text = c.name
            prev.text = c.lastMsg.ifBlank { "" }
            tvTime.text = if (c.lastTs > 0) fmtTime(c.lastTs) else ""
            // Image and letter views are toggled in both branches because recycled holders keep
            // the previous row's visibility.
            if (c.avatar.isNotBlank()) {
                tvLetter.visibility = View.GONE; imgAvatar.visibility = View.VISIBLE
                imgAvatar.load(abs(c.avatar)) { transformations(RoundedCornersTransformation()); error(android.R.color.darker_gray) }
            } else {
                imgAvatar.visibility = View.GONE; tvLetter.visibility = View.VISIBLE
                // Uses the first character, or "?" for an empty name.
                tvLetter.text = c.name.take(1).ifBlank { "?" }
                tvLetter.backgroundTintList = android.content.res.ColorStateList.valueOf(colorFor(c.name))
            }
            // Reassigned on every bind so a recycled row opens its current conversation.
            itemView.setOnClickListener { openChat(c) }
            // Runs last in both branches, after the tint is set, keyed by channel id.
            Avatar.style(tvLetter, c.id)
        }
        private fun fmtTime(ts: Long): String {
            val cal = java.util.Calendar.getInstance(); val now = java.util.Calendar.getInstance()
            cal.timeInMillis = ts
            val sameDay = cal.get(java.util.Calendar.YEAR)==now.get(java.util.Calendar.YEAR) && cal.get(java.util.Calendar.DAY_OF_YEAR)==now.get(java.util.Calendar.DAY_OF_YEAR)
            val yesterday = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }
            // Comparing the year too makes the first day of a year match the previous year's last
            // day.
            val isYesterday = cal.get(java.util.Calendar.YEAR)==yesterday.get(java.util.Calendar.YEAR) && cal.get(java.util.Calendar.DAY_OF_YEAR)==yesterday.get(java.util.Calendar.DAY_OF_YEAR)
            val sameYear = cal.get(java.util.Calendar.YEAR)==now.get(java.util.Calendar.YEAR)
            // A timestamp from today shows as HH:mm such as 14:05, yesterday gets a fixed label,
            // earlier this year shows month-day, and older ones show the full year.
            return when {
                sameDay -> java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(cal.time)
                isYesterday -> "昨天"
                sameYear -> java.text.SimpleDateFormat("MM-dd", java.util.Locale.getDefault()).format(cal.time)
                else -> java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(cal.time)
            }
        }
        /**
         * The "http" prefix check also covers https; a relative path such as img/a.png gains a
         * slash and the fixed base.
         */
        private fun abs(url: String) = if (!url.startsWith("http")) "https://api.example" + (if (url.startsWith("/")) url else "/$url") else url
        /**
         * floorMod keeps the index in 0..7 for negative hashes, e.g. -3 maps to 5, so a given name
         * always gets the same color.
         */
        private fun colorFor(s: String): Int { val h = s.hashCode(); val arr = intArrayOf(0xFF7986CB.toInt(), 0xFF4CAF50.toInt(), 0xFFFF7043.toInt(), 0xFFFFA726.toInt(),0xFF26A69A.toInt(), 0xFF7E57C2.toInt(), 0xFFEC407A.toInt(), 0xFF5C6BC0.toInt()); return arr[Math.floorMod(h,arr.size)] }
    }

    /**
     * MessageActivity receives the conversation only through these four extras.
     */
    private fun openChat(c: Convo) {
        val i = Intent(this, MessageActivity::class.java)
        i.putExtra("channelId", c.id)
        i.putExtra("channelType", c.type)
        i.putExtra("channelName", c.name)
        i.putExtra("peerUid", c.peerUid)
        startActivity(i)
    }

    /**
     * The dialog is shown only after the user list arrives and the adapter is set; an empty list
     * shows a toast and no dialog.
     */
    private fun showUserDialog() {
        val rv = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@ChatsActivity); setPadding(dp(8),0,dp(8),0) }
        val sv = ScrollView(this).apply { addView(rv) }
        val dlg = AlertDialog.Builder(this).setTitle("选择用户").setView(sv).setNegativeButton("取消", null).create()
        scope.launch {
            var all = ImApi.users(token).optJSONObject("data")?.optJSONArray("users") ?: JSONArray()
            if (all.length() == 0) { toast("暂无其他用户"); return@launch }
            rv.adapter = object: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = all.length()
                override fun onCreateViewHolder(p: ViewGroup, vt: Int) = object: RecyclerView.ViewHolder(LayoutInflater.from(p.context).inflate(R.layout.item_convo, p, false)) {}
                override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
                    // Falls back to email when the user has no name.
                    val o = all.optJSONObject(i); val name = o.optString("name").ifBlank { o.optString("email") }
                    h.itemView.findViewById<TextView>(R.id.tvConvoName).text = name
                    h.itemView.setOnClickListener {
                        // Accepts either an id or a uid field.
                        val uid = o.optString("id").ifBlank { o.optString("uid") }
                        dlg.dismiss(); // ensure DM then open
                        scope.launch {
                            val r = ImApi.ensurePrivate(token, uid)
                            val ch = r.optJSONObject("data")?.optJSONObject("channel")
                            // Empty when the response carries no channel object.
                            val cid = ch?.optString("id").orEmpty().ifBlank { "" }
                            // Type 4 matches the default used for direct chats in loadChannels.
                            openChat(Convo(cid, 4, name, uid))
                        }
                    }
                }
            }
            dlg.show()
        }
    }

    /**
     * Reads convos at bind time, so it reflects whatever the last load stored.
     */
    private fun convoAdapter() = object: RecyclerView.Adapter<ConvoVH>() {
        override fun getItemCount() = convos.size
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) = ConvoVH(LayoutInflater.from(p.context).inflate(R.layout.item_convo, p, false))
        override fun onBindViewHolder(h: ConvoVH, i: Int) = h.bind(convos[i])
    }

    /**
     * Entries that are not JSON objects are skipped.
     */
    private fun forEachArr(arr: JSONArray, fn: (JSONObject)->Unit) { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(fn) }
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * Cancelling the scope stops the poller and any pending ImApi calls.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
