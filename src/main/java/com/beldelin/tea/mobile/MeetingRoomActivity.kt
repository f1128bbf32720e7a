/*
 * Runs a meeting room screen. On start it reads a stored token and the meetingId extra, looks up
 * the caller's uid, and then polls meeting details every 12 seconds and chat history every 2.5
 * seconds on a main-thread coroutine scope. loadInfo fills members, hostUid and nameMap and sets
 * meetChannelId. sendChat and loadChat do nothing until meetChannelId is set, so chat stays idle
 * until the first successful info load. Senders and members are shown by their resolved name, or
 * by the first 8 characters of the uid if no name is known. onDestroy cancels the scope, which
 * stops both polling loops.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MeetingRoomActivity : AppCompatActivity() {
    /**
     * A SupervisorJob is used so that one failed child coroutine does not cancel the polling loops
     * or the other children.
     */
    private lateinit var scope: CoroutineScope
    internal lateinit var token: String
    private var meetingId = ""
    private var myUid = ""
    private var hostUid = ""
    /**
     * Holds raw participant objects and is refilled on each loadInfo; the member adapter and the
     * info dialog read it directly.
     */
    private val members = mutableListOf<JSONObject>()
    /**
     * Maps a uid to its display name; entries are only added or overwritten here, so a name stays
     * once it has been resolved.
     */
    private var nameMap = mutableMapOf<String, String>()
    // 会议聊天消息（发送者, 内容）
    internal var chatMsgs = mutableListOf<Pair<String, String>>()
    private lateinit var membersRv: RecyclerView
    private lateinit var chatRv: RecyclerView
    private lateinit var imagePicker: ActivityResultLauncher<String>
    /**
     * Stays empty until the first successful loadInfo; after that it is "mtg_" plus meetingId, so
     * meetingId "abc123" gives "mtg_abc123".
     */
    internal var meetChannelId = ""
    private var meetingNo = ""
    private var meetTitle = ""

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_meeting_room); scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        // A missing value becomes an empty string, which makes the check below end the screen.
        token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""
        meetingId = intent.getStringExtra("meetingId") ?: ""
        // Returning here ends the screen before any listener or coroutine is set up.
        if (token.isBlank() || meetingId.isBlank()) {
            toast("会议室无效"); finish(); return
        }

        // The launcher must be registered in onCreate, before the activity starts; a null uri
        // means nothing was picked.
        imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) scope.launch { sendImage(this@MeetingRoomActivity, uri) }
        }

        findViewById<AppCompatButton>(R.id.btnRoomBack).setOnClickListener { leaveAndFinish() }
        findViewById<MaterialButton>(R.id.btnEndMeeting).setOnClickListener { endMeeting() }
        findViewById<MaterialButton>(R.id.btnLeaveRoom).setOnClickListener { leaveAndFinish() }
        findViewById<AppCompatButton>(R.id.btnRoomInfo).setOnClickListener { showMeetingInfo() }

        membersRv = findViewById(R.id.roomMembersRv); membersRv.layoutManager = LinearLayoutManager(this)
        chatRv = findViewById(R.id.roomChatRv); chatRv.layoutManager = LinearLayoutManager(this)

        val chatInput = findViewById<EditText>(R.id.etRoomChat)
        // Only the IME send action is consumed. Other actions return false so default handling
        // still runs, and blank input is swallowed without sending.
        chatInput.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEND) {
                val t = chatInput.text.toString().trim()
                if (t.isBlank()) return@setOnEditorActionListener true
                chatInput.setText(""); scope.launch { sendChat(t) }; return@setOnEditorActionListener true
            }; false
        }

        // Emotion panel
        val emotionPanel = findViewById<RecyclerView>(R.id.roomEmotionPanel)
        val emotionBtn = findViewById<AppCompatButton>(R.id.roomEmotionBtn)
        emotionBtn.setOnClickListener {
            emotionPanel.visibility = if (emotionPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // The 8-column grid and its adapter are created only the first time the panel opens;
            // the 24 emojis fill three rows.
            if (emotionPanel.visibility == View.VISIBLE && emotionPanel.adapter == null) {
                val emojis = listOf("😀","😂","😍","😘","😜","🤔","😭","😡","👍","👎","👏","🙏","💪","❤️","🎉","🎁","🌟","🔥","☕","🍵","🐱","🐶","🌈","🚀")
                emotionPanel.layoutManager = GridLayoutManager(this, 8)
                emotionPanel.adapter = EmojiAdapter(emojis, this, chatInput)
            }
        }
        // Image button
        findViewById<AppCompatButton>(R.id.roomPlusBtn).setOnClickListener { imagePicker.launch("image/*") }

        // The uid lookup finishes before loadInfo runs, so the host check compares against a real
        // uid; if the lookup fails, myUid stays empty and the end button stays hidden.
        scope.launch { try { val t = ImApi.imToken(token); myUid = t.optJSONObject("data")?.optString("uid") ?: "" } catch (e: Throwable) { myUid = "" }; loadInfo() }
        // Each loop waits before its first fetch and swallows errors, so one failed request does
        // not stop polling; cancelling the scope ends both loops.
        scope.launch { while (isActive) { delay(12000); try { loadInfo() } catch (_: Throwable) {} } }
        scope.launch { while (isActive) { delay(2500); try { loadChat() } catch (_: Throwable) {} } }
    }

    private suspend fun loadInfo() {
        // Any request error turns into null, and the function returns without touching the UI.
        val r: JSONObject? = try { ImApi.meetingInfo(token, meetingId) } catch (e: Throwable) { null }
        val d = r?.optJSONObject("data") ?: return
        // Accepts either the camelCase or the snake_case key.
        hostUid = d.optString("hostUid").ifBlank { d.optString("host_uid") }
        meetChannelId = "mtg_" + meetingId
        // Falls back to the last 6 characters of meetingId, so "abcdef123456" shows as "123456".
        meetingNo = d.optString("meeting_no").ifBlank { meetingId.takeLast(6) }
        meetTitle = d.optString("title").ifBlank { "会议室" }
        findViewById<TextView>(R.id.tvRoomTitle).text = meetTitle
        // Both values must be non-blank and equal, so an empty myUid cannot match.
        val isHost = hostUid.isNotBlank() && hostUid == myUid
        findViewById<MaterialButton>(R.id.btnEndMeeting).visibility = if (isHost) View.VISIBLE else View.GONE
        members.clear(); val arr = d.optJSONArray("participants") ?: JSONArray(); for (i in 0 until arr.length()) members.add(arr.optJSONObject(i))
        // Takes user_uid first and then uid, drops blanks, and removes duplicates so each uid is
        // resolved once.
        val uids = members.mapNotNull { p -> p.optString("user_uid").ifBlank { p.optString("uid") }.ifBlank { null } }.distinct()
        if (uids.isNotEmpty()) {
            // A failed lookup gives an empty names object, so names resolved earlier stay in
            // nameMap.
            val nr: JSONObject? = try { withContext(Dispatchers.IO) { ImApi.resolveUids(token, uids) } } catch (e: Throwable) { null }
            val nm = nr?.optJSONObject("data")?.optJSONObject("names") ?: JSONObject()
            nm.keys().forEach { k -> nameMap[k] = nm.optString(k) }
        }
        // The adapter is kept across refreshes, so the list keeps its scroll position.
        if (membersRv.adapter == null) membersRv.adapter = adapter() else membersRv.adapter?.notifyDataSetChanged()
    }

    internal suspend fun sendChat(text: String) {
        if (meetChannelId.isBlank()) { toast("会议频道未就绪"); return }
        val r: JSONObject = withContext(Dispatchers.IO) { try { ImApi.send(token, meetChannelId, 4, text) } catch (_: Throwable) { JSONObject() } }
        if (!r.optBoolean("success", false)) { toast("发送失败"); return }
        loadChat()
    }

    internal suspend fun loadChat() {
        if (meetChannelId.isBlank()) return
        // A failed request returns early and leaves the current chatMsgs on screen.
        val r: JSONObject = (try { withContext(Dispatchers.IO) { ImApi.history(token, meetChannelId, 4, 0) } } catch (_: Throwable) { null }) ?: return
        val arr = r.optJSONObject("data")?.optJSONArray("messages") ?: JSONArray()
        // Messages whose content parses to null are skipped; each sender shows as its resolved
        // name or the first 8 characters of from_uid.
        val msgs = mutableListOf<Pair<String, String>>(); for (i in 0 until arr.length()) { val m = arr.optJSONObject(i); val from = m.optString("from_uid"); val txt = parseMsgText(m.opt("content")); if (txt != null) msgs.add((nameMap[from] ?: from.take(8)) to txt) }
        // The whole list is replaced on each poll, and the adapter is then notified to rebind.
        chatMsgs = msgs
        if (chatRv.adapter == null) chatRv.adapter = ChatAdapter(this) else chatRv.adapter?.notifyDataSetChanged()
    }

    /**
     * Strings are kept unless blank, and an object with url becomes an image label. Otherwise the
     * content or text key is used; if both are blank, an empty object gives null and any other
     * object shows its first 60 JSON characters, e.g. {"a":1}.
     */
    private fun parseMsgText(c: Any?): String? = when (c) {
        is String -> c.ifBlank { null }
        is JSONObject -> if (c.has("url")) "[图片]" else c.optString("content", c.optString("text")).ifBlank {
            if (c.length() == 0) null else c.toString().take(60) }
        else -> null
    }

    /**
     * Reads members and nameMap at bind time, so notifyDataSetChanged after loadInfo shows newly
     * resolved names.
     */
    private fun adapter() = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = members.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = TextHolder(TextView(this@MeetingRoomActivity).apply { setPadding(dp(8), dp(12), dp(8), dp(12)); textSize = 14f; setTextColor(0xFF1A2333.toInt()) })
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            val m = members[i]
            val id = m.optString("user_uid").ifBlank { m.optString("uid") }
            val name = nameMap[id]?.ifBlank { null } ?: id.take(8)
            val role = m.optString("role")
            // Only the host and admin roles get a badge; any other role shows the name alone.
            val badge = when { role == "host" -> "👑 主持人"; role == "admin" -> "🛡️ 管理员"; else -> "" }
            (h.itemView as TextView).text = "●  $name  $badge"
        }
    }

    /**
     * Builds the dialog from the current members and nameMap; it is not refreshed while it stays
     * open.
     */
    private fun showMeetingInfo() {
        val wrap = LinearLayout(this); wrap.orientation = LinearLayout.VERTICAL; wrap.setPadding(dp(4), dp(8), dp(4), dp(4))
        val noTv = TextView(this).apply { text = meetingNo.ifBlank { "..." }; textSize = 40f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF6366F1.toInt()); gravity = Gravity.CENTER }
        val sub = TextView(this).apply { text = "会议号 · 参会 ${members.size} 人"; textSize = 13f; setTextColor(0xFF8A93A3.toInt()); gravity = Gravity.CENTER; setPadding(0, 4, 0, 10) }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, 0) }
        // An empty member list shows a loading line instead of rows.
        if (members.isEmpty()) box.addView(TextView(this).apply { text = "加载成员…"; textSize = 14f; setTextColor(0xFF8A93A3.toInt()) })
        else members.forEach { m ->
            val id = m.optString("user_uid").ifBlank { m.optString("uid") }
            val name = nameMap[id]?.ifBlank { null } ?: id.take(8)
            val role = m.optString("role")
            val badge = when { role == "host" -> " 👑主持人"; role == "admin" -> " 🛡️管理员"; else -> "" }
            box.addView(TextView(this).apply { text = "● $name$badge"; textSize = 14f; setTextColor(0xFF1A2333.toInt()); setPadding(0, dp(4), 0, dp(4)) })
        }
        wrap.addView(noTv); wrap.addView(sub); wrap.addView(box)
        // The copy button copies meetingNo as it is; before the first loadInfo that value is
        // empty, while the label shows "...".
        AlertDialog.Builder(this).setTitle(meetTitle.ifBlank { "会议" }).setView(wrap)
            .setPositiveButton("复制会议号") { _, _ -> (getSystemService("clipboard") as ClipboardManager).setPrimaryClip(ClipData.newPlainText("no", meetingNo)); toast("已复制会议号") }
            .setNegativeButton("关闭", null).show()
    }

    private fun endMeeting() {
        scope.launch {
            val r: JSONObject? = try { ImApi.meetingEnd(token, meetingId) } catch (_: Throwable) { null }
            // The screen closes only when success is true; otherwise it shows the server's error
            // text, or the default text if there is none.
            if (r != null && r.optBoolean("success", false)) { toast("会议已结束"); finish() } else toast(r?.optString("error", "结束失败") ?: "结束失败")
        }
    }

    /**
     * finish does not wait for the leave request, and any error from it is ignored.
     */
    private fun leaveAndFinish() { scope.launch { try { ImApi.meetingLeave(token, meetingId) } catch (_: Throwable) {} }; finish() }

    /**
     * Converts dp to pixels and truncates the result, so dp(8) at density 2.0 gives 16 px.
     */
    internal fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    internal fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Cancelling the scope stops both polling loops and any request still pending.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
