/*
 * Lets a logged-in user create a meeting, join one by its six-digit number, or join one from a
 * list of active meetings, and then opens the meeting room screen. Every network call runs in a
 * main-thread coroutine scope owned by the activity and is wrapped in runCatching, so a failed
 * request becomes a toast. Joining always follows the same order: get a meeting id, call the join
 * endpoint, and open the room only if that call reports success. The list is loaded once on start
 * and then refreshed every 15 seconds until the activity is destroyed.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.livekitmeeting.LiveKitMeetingActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class MeetingActivity : AppCompatActivity() {
  private lateinit var rv: RecyclerView
  private lateinit var scope: CoroutineScope
  private lateinit var token: String
  private val meetings = mutableListOf<JSONObject>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_meeting)
    // The main dispatcher lets coroutines touch views directly. SupervisorJob keeps one failed
    // child from cancelling the others, such as the polling loop. The scope is cancelled in
    // onDestroy.
    scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""
    // The return is needed because finish() does not stop onCreate. Without it the buttons would
    // still be wired and polling would start with a blank token.
    if (token.isBlank()) { toast("请先登录"); finish(); return }

    findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener { finish() }
    rv = findViewById(R.id.meetingRv)
    rv.layoutManager = LinearLayoutManager(this)

    // 创建会议
    findViewById<MaterialButton>(R.id.btnCreate).setOnClickListener {
      val title = findViewById<EditText>(R.id.etTitle).text.toString().trim()
      if (title.isBlank()) { toast("请输入会议主题"); return@setOnClickListener }
      scope.launch {
        val resp = runCatching { ImApi.meetingCreate(token, title) }.getOrNull()
        if (resp == null) { toast("创建失败"); return@launch }
        if (resp.optBoolean("success", false)) {
          val data = resp.optJSONObject("data") ?: JSONObject()
          val no = data.optString("meetingNo")
          val joinUrl = data.optString("inviteUrl")
          // The dialog is shown first, then the room is opened on top of it, and the list is
          // reloaded so the new meeting appears.
          showCreated(data.optString("id"), no, data.optString("title"), joinUrl)
          openRoom(data.optString("id"))
          loadList()
        } else toast(resp.optString("error", "创建失败"))
      }
    }

    // 按会议号加入
    findViewById<MaterialButton>(R.id.btnJoinNo).setOnClickListener {
      val no = findViewById<EditText>(R.id.etMeetingNo).text.toString().trim()
      // Only exactly six digits pass: "123456" is accepted, while "12345" and "1234567" show the
      // toast.
      if (!Regex("^\\d{6}$").matches(no)) { toast("请输入6位会议号"); return@setOnClickListener }
      scope.launch {
        val lookup = runCatching { ImApi.meetingByNo(token, no) }.getOrNull()
        if (lookup == null) { toast("网络错误"); return@launch }
        // The number is resolved to a meeting id first, because the join endpoint takes an id
        // rather than a number.
        val meetingId = lookup.optJSONObject("data")?.optString("id") ?: ""
        if (!lookup.optBoolean("success", false) || meetingId.isBlank()) {
          toast(lookup.optString("error", "会议不存在或已结束")); return@launch
        }
        val resp = runCatching { ImApi.meetingJoin(token, meetingId) }.getOrNull()
        if (resp != null && resp.optBoolean("success", false)) { toast("已加入会议"); openRoom(meetingId) }
        else toast(resp?.optString("error", "加入失败") ?: "加入失败")
      }
    }

    // 加载会议列表，之后每 15 秒刷新一次
    loadList()
    scope.launch {
      // The delay comes before each load, so the first refresh happens 15 seconds after the
      // initial load above. The loop ends when the scope is cancelled.
      while (isActive) { delay(15000); runCatching { loadList() } }
    }
  }

  private fun showCreated(id: String, no: String, title: String, inviteUrl: String) {
    AlertDialog.Builder(this)
      .setTitle("会议已创建")
      .setMessage("主题：$title\n会议号：$no\n\n邀请链接：\n$inviteUrl")
      .setPositiveButton("知道了", null)
      .setNegativeButton("复制会议号") { _, _ ->
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the meeting number is copied, not the invite link shown in the dialog.
        cm.setPrimaryClip(ClipData.newPlainText("no", no))
        toast("已复制会议号 $no")
      }
      .show()
  }

  private fun openRoom(meetingId: String) {
    // optString yields an empty string when the response has no id, so a missing id opens nothing.
    if (meetingId.isBlank()) return
    startActivity(Intent(this, LiveKitMeetingActivity::class.java).putExtra("meetingId", meetingId))
  }

  /**
   * Runs on its own coroutine and returns at once. If the request fails, the previous list stays.
   * A response without data.meetings clears the list.
   */
  private fun loadList() {
    scope.launch {
      val resp = runCatching { ImApi.meetingList(token, "active") }.getOrNull() ?: return@launch
      val arr = resp.optJSONObject("data")?.optJSONArray("meetings") ?: JSONArray()
      meetings.clear()
      for (i in 0 until arr.length()) meetings.add(arr.optJSONObject(i))
      // The adapter and layout manager are replaced on every load, so the whole list is rebuilt
      // rather than updated item by item.
      rv.adapter = null
      rv.layoutManager = LinearLayoutManager(this@MeetingActivity)
      rv.adapter = adapter()
    }
  }

  private fun adapter() = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = meetings.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val tv = TextView(this@MeetingActivity)
      tv.setPadding(dp(8), dp(12), dp(8), dp(12))
      tv.textSize = 14f
      tv.setTextColor(0xFF1A2333.toInt())
      return object : RecyclerView.ViewHolder(tv) {}
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val m = meetings[position]
      val tv = holder.itemView as TextView
      val title = m.optString("title")
      val no = m.optString("meeting_no")
      // A meeting with no participant count is shown as one person.
      val parts = m.optInt("participant_count", 1)
      tv.text = "🎥 $title  ·  ${parts}人"
      holder.itemView.setOnClickListener {
        scope.launch {
          // Each row captures its own meeting object, so a tap joins the id shown even if a later
          // refresh replaces the list.
          val resp = runCatching { ImApi.meetingJoin(token, m.optString("id")) }.getOrNull()
          if (resp != null && resp.optBoolean("success", false)) { toast("已加入会议"); openRoom(m.optString("id")) }
          else toast(resp?.optString("error", "加入失败") ?: "加入失败")
        }
      }
    }
  }

  /**
   * The result is truncated. For example, at density 2.75, dp(12) gives 33 pixels.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
  private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
  override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
