/*
 * Shows a clan screen: it fetches the user's clan groups from ImApi with a stored token, lists
 * them, and keeps one selected group whose chat, post, tree or archive tab is shown. onCreate
 * wires the buttons and starts two coroutines on a main-thread scope: a one-off loadGroups and a
 * loop that calls loadCurrent every 15 seconds. switchTab and the group picker also lead into
 * loadCurrent, which dispatches on the tab field to one loader per tab. Each loader refills a
 * shared list and installs a new adapter that receives this activity. Dialogs collect text for
 * posting, joining, registering and applying, then launch the request on the same scope, which
 * onDestroy cancels.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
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

import org.json.JSONArray
import org.json.JSONObject

class MClanActivity : AppCompatActivity() {
    /**
     * Created before the token check, so onDestroy can cancel it even when onCreate finishes
     * early.
     */
    private lateinit var scope: CoroutineScope
    lateinit var token: String
    /**
     * Blank means no group is selected, and loadCurrent then does nothing.
     */
    var gid = ""                       // 当前选中的族群 id
    /**
     * Each loader clears and refills its list as a whole rather than merging; posts, treeNodes and
     * archives are public and are handed to new adapters through this activity.
     */
    private val groups = mutableListOf<JSONObject>()
    val posts = mutableListOf<JSONObject>()
    val treeNodes = mutableListOf<JSONObject>()
    val archives = mutableListOf<JSONObject>()
    /**
     * Holds one of "chat", "post", "tree" or "origin", as set by switchTab.
     */
    private var tab = "chat"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mclan)
        // Runs while groups is still empty, so the tab bar starts hidden and only the chat view
        // shows until loadGroups calls this again.
        refreshClanState()

        // Main dispatcher lets coroutines touch views directly; SupervisorJob keeps one failing
        // child from cancelling the others, such as the polling loop.
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
            .getString("***", "") ?: ""
        // The return skips the listener setup and both coroutines, so nothing loads without a
        // token.
        if (token.isBlank()) { toast("请先登录"); finish(); return }

        findViewById<AppCompatButton>(R.id.mclBtnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.mclGroupSel).setOnClickListener { showGroupPicker() }
        findViewById<View>(R.id.mclTabChat).setOnClickListener { switchTab("chat") }
        findViewById<View>(R.id.mclTabPost).setOnClickListener { switchTab("post") }
        findViewById<View>(R.id.mclTabTree).setOnClickListener { switchTab("tree") }
        findViewById<View>(R.id.mclTabOrigin).setOnClickListener { switchTab("origin") }
        findViewById<MaterialButton>(R.id.mclBtnCreate).setOnClickListener { applyOpenGroup() }
        findViewById<MaterialButton>(R.id.mclBtnNewPost).setOnClickListener { newPost() }
        findViewById<MaterialButton>(R.id.mclBtnGen).setOnClickListener { registerMember() }

        scope.launch { loadGroups() }
        // runCatching swallows a failed reload so the loop continues; cancelling the scope ends it
        // at delay or at the isActive check.
        scope.launch { while (isActive) { delay(15000); runCatching { loadCurrent() } } }
    }

    private fun switchTab(t: String) {
        tab = t
        findViewById<View>(R.id.mclViewChat).visibility = if (t == "chat") View.VISIBLE else View.GONE
        findViewById<View>(R.id.mclViewPost).visibility = if (t == "post") View.VISIBLE else View.GONE
        findViewById<View>(R.id.mclViewTree).visibility = if (t == "tree") View.VISIBLE else View.GONE
        findViewById<View>(R.id.mclViewOrigin).visibility = if (t == "origin") View.VISIBLE else View.GONE
        // The selected tab gets the first color and the others the second; the hex literals are
        // Longs, so toInt() turns them into ARGB ints.
        listOf("chat" to R.id.mclTabChat, "post" to R.id.mclTabPost,
            "tree" to R.id.mclTabTree, "origin" to R.id.mclTabOrigin)
            .forEach { findViewById<TextView>(it.second).setTextColor(if (it.first == t) 0xFF6366F1.toInt() else 0xFF8A93A3.toInt()) }
        // Loads the new tab at once instead of waiting up to 15 seconds for the poll.
        scope.launch { runCatching { loadCurrent() } }
    }

    /** 族群列表 */
    suspend fun loadGroups() {
        // A failed request returns here and keeps the old list and selection.
        val j = runCatching { ImApi.famGroups(token) }.getOrNull() ?: return
        // Accepts data.groups or a top-level groups array; if neither exists, the empty array
        // clears the list.
        val arr = j.optJSONObject("data")?.optJSONArray("groups") ?: j.optJSONArray("groups") ?: JSONArray()
        groups.clear()
        for (i in 0 until arr.length()) groups.add(arr.optJSONObject(i))
        // Picks the first group only when none is chosen, so later reloads keep the user's
        // selection.
        if (gid.isBlank() && groups.isNotEmpty()) gid = groups[0].optString("id")
        // Comes after the refill so hasJoinedClan sees the new myStatus values.
        refreshClanState()
        showGroups()
        loadCurrent()
    }

    private fun showGroups() {
        val rv = findViewById<RecyclerView>(R.id.mclGroupsRv)
        rv.layoutManager = LinearLayoutManager(this)
        // A new adapter on each reload reads groups directly, so it shows the list just filled.
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = groups.size
            override fun onCreateViewHolder(p: ViewGroup, v: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(TextView(this@MClanActivity)) {
                    init {
                        (itemView as TextView).apply { setPadding(dp(10), dp(12), dp(10), dp(12)); textSize = 13f }
                    }
                }
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
                val g = groups[i]
                (h.itemView as TextView).text = "🏮 ${g.optString("name").ifBlank { g.optString("id").take(8) }}" +
                    (if (g.optInt("myRole") == 2) "（族长）" else "") +
                    " · ${g.optInt("memberCount")}位宗亲"
                h.itemView.setOnClickListener { openClanChat(g) }
            }
        }
    }

    /** 已加入则进入群聊，否则先输入邀请码加入 */
    private fun openClanChat(g: JSONObject) {
        // Any status but "active", including a missing one, leads to the invite-code dialog.
        if (g.optString("myStatus") != "active") { joinClanDialog(g); return }
        val name = g.optString("name").ifBlank { "宗亲群" }
        val intent = Intent(this, MessageActivity::class.java)
        // The channel id is the group id prefixed with "grp_", sent with channel type 3.
        intent.putExtra("channelId", "grp_" + g.optString("id"))
        intent.putExtra("channelType", 3)
        intent.putExtra("channelName", name)
        startActivity(intent)
    }

    private fun showGroupPicker() {
        // names keeps the order of groups, so the index w picks the same group from both.
        val names = groups.map { it.optString("name").ifBlank { it.optString("id").take(8) } }.toTypedArray()
        if (names.isEmpty()) { toast("暂无宗亲群"); return }
        AlertDialog.Builder(this).setTitle("选择宗亲")
            .setItems(names) { _, w ->
                gid = groups[w].optString("id")
                // The label shows the chosen group's name.
                findViewById<TextView>(R.id.mclGroupSel).text = "${names[w]} ▾"
                scope.launch { loadCurrent() }
            }.show()
    }

    suspend fun loadCurrent() {
        // The "chat" tab has no branch, so polling on it sends no request.
        if (gid.isBlank()) return
        when (tab) {
            "tree" -> loadTree()
            "post" -> loadPosts()
            "origin" -> loadArchives()
        }
    }

    suspend fun loadPosts() {
        // Uses the same data-or-top-level fallback as loadGroups, here for posts.
        val j = runCatching { ImApi.famPosts(token, gid) }.getOrNull() ?: return
        val arr = j.optJSONObject("data")?.optJSONArray("posts") ?: j.optJSONArray("posts") ?: JSONArray()
        posts.clear(); for (i in 0 until arr.length()) posts.add(arr.optJSONObject(i))
        val rv = findViewById<RecyclerView>(R.id.mclPostsRv)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = ClanPostAdapter(this)
    }

    suspend fun loadTree() {
        val j = runCatching { ImApi.famTree(token, gid) }.getOrNull() ?: return
        val arr = j.optJSONObject("data")?.optJSONArray("nodes") ?: j.optJSONArray("nodes") ?: JSONArray()
        treeNodes.clear(); for (i in 0 until arr.length()) treeNodes.add(arr.optJSONObject(i))
        val rv = findViewById<RecyclerView>(R.id.mclTreeRv)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = TreeAdapter(this)
    }

    private suspend fun loadArchives() {
        val j = runCatching { ImApi.famArchives(token, gid) }.getOrNull() ?: return
        // Tries data.archives first, then a top-level "archive", then a top-level "archives".
        val arr = j.optJSONObject("data")?.optJSONArray("archives") ?: j.optJSONArray("archive")
            ?: j.optJSONArray("archives") ?: JSONArray()
        archives.clear(); for (i in 0 until arr.length()) archives.add(arr.optJSONObject(i))
        val rv = findViewById<RecyclerView>(R.id.mclArchiveRv)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = ArchiveAdapter(this)
    }

    /** 申请开通群聊 */
    private fun applyOpenGroup() {
        val et = EditText(this).apply { hint = "宗亲群名称" }
        AlertDialog.Builder(this).setTitle("申请开通群聊").setView(et)
            .setPositiveButton("申请") { _, _ ->
                val n = et.text.toString().trim(); if (n.isBlank()) return@setPositiveButton
                // Passes the trimmed name to the suspending overload of the same name; a blank
                // entry only closes the dialog.
                scope.launch { applyOpenGroup(n) }
            }.setNegativeButton("取消", null).show()
    }

    /** 发帖子 */
    private fun newPost() {
        val et = EditText(this).apply { hint = "发帖内容" }
        AlertDialog.Builder(this).setTitle("发帖子").setView(et)
            .setPositiveButton("发布") { _, _ ->
                val c = et.text.toString().trim(); if (c.isBlank()) return@setPositiveButton
                scope.launch { newPost(c) }
            }.setNegativeButton("取消", null).show()
    }

    /** 登记入谱 */
    private fun registerMember() {
        val name = EditText(this).apply { hint = "姓名" }
        val gen = EditText(this).apply { hint = "辈分(代)"; inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        val ll = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(name); addView(gen) }
        AlertDialog.Builder(this).setTitle("登记入谱").setView(ll)
            .setPositiveButton("入谱") { _, _ ->
                val n = name.text.toString().trim()
                // Empty or non-numeric input falls back to 1, as does "99999999999", which
                // overflows Int so toIntOrNull returns null; "3" gives 3.
                val gi = gen.text.toString().toIntOrNull() ?: 1
                if (n.isBlank()) return@setPositiveButton
                scope.launch { registerMember(gi, n) }
            }.setNegativeButton("取消", null).show()
    }

    // ============ 帖子交互（点赞/评论）============
    fun showPostMenu(p: JSONObject) {
        val opts = arrayOf("👍 点赞", "💬 评论")
        // Choice 0 likes the post at once; choice 1 opens a second dialog for the comment text.
        AlertDialog.Builder(this).setTitle("帖子操作").setItems(opts) { _, w ->
            if (w == 0) scope.launch { likePost(p) } else {
                val et = EditText(this).apply { hint = "评论内容" }
                AlertDialog.Builder(this).setTitle("评论").setView(et)
                    .setPositiveButton("发送") { _, _ ->
                        val c = et.text.toString().trim(); if (c.isBlank()) return@setPositiveButton
                        scope.launch { commentPost(p, c) }
                    }.setNegativeButton("取消", null).show()
            }
        }.show()
    }

    /**
     * Truncates toward zero: dp(10) at density 2.625 gives 26.25, then 26.
     */
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Cancelling stops the polling loop and any request still running.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    private fun hasJoinedClan(): Boolean {
        // True as soon as any group reports myStatus "active"; an empty list gives false.
        for (i in 0 until groups.size) {
            if (groups[i].optString("myStatus") == "active") return true
        }
        return false
    }

    /** 输入邀请码加入宗亲群 */
    private fun joinClanDialog(g: JSONObject) {
        val groupId = g.optString("id")
        val name = g.optString("name")
        val et = EditText(this).apply { hint = "邀请码" }
        AlertDialog.Builder(this).setTitle("加入宗亲群").setMessage("请输入邀请码加入「$name」").setView(et)
            .setPositiveButton("加入") { _, _ ->
                val code = et.text.toString().trim(); if (code.isEmpty()) return@setPositiveButton
                joinClan(groupId, code)
            }.setNegativeButton("取消", null).show()
    }

    /** 未加入任何宗亲群时隐藏标签栏，只显示群列表 */
    private fun refreshClanState() {
        val joined = hasJoinedClan()
        (findViewById<View>(R.id.mclTabChat).parent as View).visibility = if (joined) View.VISIBLE else View.GONE
        // When not joined, forces the chat view visible; when joined, switchTab decides which view
        // shows.
        if (!joined) {
            findViewById<View>(R.id.mclViewChat).visibility = View.VISIBLE
            findViewById<View>(R.id.mclViewPost).visibility = View.GONE
            findViewById<View>(R.id.mclViewTree).visibility = View.GONE
            findViewById<View>(R.id.mclViewOrigin).visibility = View.GONE
        }
    }

    /**
     * The gid parameter shadows the field, so joining never changes the selected group.
     */
    fun joinClan(gid: String, code: String) {
        scope.launch {
            val j = runCatching { ImApi.famJoin(token, gid, code) }.getOrNull()
            // Only an explicit success true counts; a null response or any other body goes to the
            // error toast.
            if (j != null && j.optBoolean("success", false)) {
                toast("已加入宗亲群")
                // Reloading the groups refreshes myStatus, which can reveal the tab bar through
                // refreshClanState.
                loadGroups()
            } else {
                // Shows the server's error field, or "加入失败" when that key is missing or the
                // request failed.
                toast(j?.optString("error", "加入失败") ?: "加入失败")
            }
        }
    }
}
