/*
 * Shows the signed-in user's own posts or, on the music tab, their music works, in a list backed
 * by the shared `posts` list and the `mode` field. `load` fetches from `ImApi` by `mode`, refills
 * `posts` and refreshes the adapter, while `selectMode` switches `mode` and reloads. The video tab
 * never changes `mode` and opens `MSpaceActivity` instead. Tapping a row opens a detail dialog
 * with download and delete, and a long press goes straight to the delete confirmation, which
 * reloads the list only after a successful delete.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beldelin.tea.mobile.fix.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * 我的帖子——查看自己发的帖子，点开看完整内容，可删除。
 */
class MMyPostsActivity : AppCompatActivity() {
    /**
     * Runs on the main dispatcher, so `load` resumes on the UI thread between network calls.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val posts = mutableListOf<JSONObject>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var empty: TextView
    /**
     * Only 0 or 1 is ever stored, because `selectMode` returns before assigning when given 2.
     */
    private var mode = 0 // 0 帖子 / 1 音乐作品

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mposts)
        findViewById<View>(R.id.mpBack).setOnClickListener { finish() }

        // 三个 tab：帖子 / 音乐 / 视频（视频跳到空间页）
        bindTab(com.beldelin.tea.mobile.R.id.mpTabPosts, 0)
        bindTab(com.beldelin.tea.mobile.R.id.mpTabMusic, 1)
        bindTab(com.beldelin.tea.mobile.R.id.mpTabVideo, 2)
        // Colours the tabs before the first load, so the posts tab shows as selected.
        refreshTabs()

        recyclerView = findViewById(R.id.mpRv)
        empty = findViewById(R.id.mpEmpty)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = Adapter()

        // Any failure during the first load is swallowed, which leaves the list empty.
        scope.launch { try { load() } catch (_: Throwable) {} }
    }

    /**
     * Yields an empty string when the preference is unset, and that token is still sent to the
     * API.
     */
    private fun token(): String = getSharedPreferences("beldelin_tea_pref", 0).getString("***", "") ?: ""

    /**
     * A failed request is treated like an empty response, so the list clears and the empty hint
     * shows rather than keeping stale rows.
     */
    suspend fun load() {
        val r: JSONObject? = try {
            if (mode == 1) ImApi.myMusicWorks(token()) else ImApi.postsMine(token())
        } catch (_: Throwable) {
            null
        }
        // 列表在 data.posts 下，否则取顶层 posts
        val arr = r?.optJSONObject("data")?.optJSONArray("posts") ?: r?.optJSONArray("posts")
        posts.clear()
        // Rows are added with `optJSONObject`, so a non-object array entry would put null into
        // `posts`.
        if (arr != null) for (i in 0 until arr.length()) posts.add(arr.optJSONObject(i))
        runOnUiThread {
            empty.visibility = if (posts.isEmpty()) View.VISIBLE else View.GONE
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    private fun kindName(k: String) = when (k) {
        "family" -> "🛕 宗亲"; "city" -> "🏙 城市"; "music" -> "🎵 音乐"; else -> "📢 公共"
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val row = LinearLayout(this@MMyPostsActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10)); setBackgroundColor(Color.WHITE)
                layoutParams = RecyclerView.LayoutParams(-1, -2).also { it.setMargins(0, dp(4), 0, dp(4)) }
            }
            val kind = TextView(this@MMyPostsActivity).apply { textSize = 12f; setTextColor(0xFF6366F1.toInt()); setTypeface(null, Typeface.BOLD) }
            val title = TextView(this@MMyPostsActivity).apply { textSize = 14f; setTextColor(0xFF111827.toInt()); setTypeface(null, Typeface.BOLD); maxLines = 1 }
            val time = TextView(this@MMyPostsActivity).apply { textSize = 11f; setTextColor(0xFF9CA3AF.toInt()) }
            val mid = LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(8), 0, dp(8), 0) }
            title.layoutParams = mid
            row.addView(kind); row.addView(title); row.addView(time)
            // `onBindViewHolder` relies on this order: kind, then title, then time.
            row.tag = arrayOf(kind, title, time)  // 借机把子视图存到 tag，免 findViewById
            return object : RecyclerView.ViewHolder(row) {}
        }
        override fun getItemCount() = posts.size
        /**
         * The click listeners are replaced on every bind, so a recycled row always acts on its
         * current item.
         */
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            val p = posts[i]
            val arr = (h.itemView as LinearLayout).tag as Array<TextView>
            arr[0].text = kindName(p.optString("kind"))
            // The title falls back to the content, then to a fixed label when both are blank.
            arr[1].text = p.optString("title").ifBlank { p.optString("content") }.ifBlank { "帖子" }
            arr[2].text = fmtTime(p.optString("time"))
            (h.itemView as LinearLayout).setOnClickListener { showDetail(p) }
            (h.itemView as LinearLayout).setOnLongClickListener { confirmDel(p); true }
        }
    }

    private fun showDetail(p: JSONObject) {
        val title = p.optString("title").ifBlank { p.optString("content") }.ifBlank { "帖子" }
        val body = "${kindName(p.optString("kind"))}\n\n${p.optString("content").ifBlank { "暂无内容" }}"
        AlertDialog.Builder(this).setTitle(title).setMessage(body)
            .setNeutralButton("⬇ 下载 MP3") { _, _ -> downloadMp3(p) }
            .setPositiveButton("删除") { _, _ -> confirmDel(p) }
            .setNegativeButton("关闭", null)
            .show()
    }

    /** 把作品 mp3 下载到系统 Music 目录 */
    fun downloadMp3(p: JSONObject) {
        // An empty `audioUrl` falls back to `sourceUrl`, and if both are empty the download is
        // abandoned with a message.
        var url = p.optString("audioUrl", "")
        if (url.isEmpty()) url = p.optString("sourceUrl", url)
        if (url.isEmpty()) { toast("该作品暂无可下载文件"); return }
        // A relative path such as "/a.mp3" gets a fixed scheme and host prefixed, while anything
        // already starting with "http" is kept as is.
        if (!url.startsWith("http")) url = "https://media.example$url"
        // Every character that is not a word character, a CJK ideograph or a hyphen becomes an
        // underscore, so "My Song!" becomes "My_Song_.mp3".
        val title = p.optString("title", "song").replace(Regex("[^\\w\\u4e00-\\u9fa5-]"), "_")
        val fname = "$title.mp3"
        try {
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle(fname)
                .setMimeType("audio/mpeg")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, fname)
            // The file lands in the public Music directory, and the system shows a notification
            // once it finishes.
            dm.enqueue(req)
        } catch (e: Exception) {
            // 下载失败时交给外部应用打开
            val it = Intent(Intent.ACTION_VIEW)
            // If setting up or enqueuing the download throws, the URL is handed to any app that
            // can play audio, and the start toast is skipped.
            it.setDataAndType(Uri.parse(url), "audio/*")
            startActivity(it)
            return
        }
        toast("已开始下载：$fname")
    }

    fun bindTab(id: Int, tabMode: Int) {
        // A missing view is ignored through the safe call, so an absent tab is simply not
        // clickable.
        findViewById<View>(id)?.setOnClickListener { selectMode(tabMode) }
    }

    fun selectMode(mode: Int) {
        if (mode == 2) {
            openVideoSpace()
            return
        }
        this.mode = mode
        refreshTabs()
        // Guards against being called before `onCreate` has assigned `empty`.
        if (::empty.isInitialized) {
            empty.text = if (mode == 1) "还没有音乐作品，去「圈子 - 音乐制作」创作吧" else "还没有发过帖子"
        }
        reload()
    }

    fun reload() { scope.launch { try { load() } catch (_: Throwable) {} } }

    private fun refreshTabs() {
        // If any tab view is missing, the method returns without recolouring any of them.
        val tabPosts = findViewById<TextView>(R.id.mpTabPosts) ?: return
        val tabMusic = findViewById<TextView>(R.id.mpTabMusic) ?: return
        val tabVideo = findViewById<TextView>(R.id.mpTabVideo) ?: return
        tabPosts.setTextColor(if (mode == 0) 0xFF6366F1.toInt() else 0xFF8A93A3.toInt())
        tabMusic.setTextColor(if (mode == 1) 0xFF6366F1.toInt() else 0xFF8A93A3.toInt())
        // The video tab is always grey, because `mode` never holds 2.
        tabVideo.setTextColor(0xFF8A93A3.toInt())
    }

    private fun openVideoSpace() {
        startActivity(Intent(this, MSpaceActivity::class.java).putExtra("kind", "video"))
    }

    private fun confirmDel(p: JSONObject) {
        AlertDialog.Builder(this).setTitle("删除帖子").setMessage("确定删除这条帖子？")
            .setPositiveButton("删除") { _, _ ->
                scope.launch {
                    // Only "city" and "public" kinds reach a delete call, and every other kind
                    // yields null without a request.
                    val id = p.optString("id"); val kind = p.optString("kind")
                    val r = try {
                        when (kind) {
                            "city" -> ImApi.cityPostDeleteMine(token(), id)
                            "public" -> ImApi.postDeleteMine(token(), id)
                            // 其余类型不支持删除
                            else -> null
                        }
                    } catch (e: Throwable) { toast("删除失败：${e.message}"); return@launch }
                    // A null response or a missing `success` field both count as failure.
                    val ok = r?.optBoolean("success", false) ?: false
                    toast(if (ok) "已删除" else if (r == null) "宗亲帖子暂不支持删除" else "删除失败：${r.optString("error")}")
                    // Reloading only after success keeps the list unchanged when the delete was
                    // refused.
                    if (ok) try { load() } catch (_: Throwable) {}
                }
            }.setNegativeButton("取消", null).show()
    }

    private fun fmtTime(t: String): String {
        // A blank time gives an empty label.
        if (t.isBlank()) return ""
        return try {
            val n = t.toLong()
            // Values above 10,000,000,000 are taken as milliseconds and others as seconds, so
            // 1700000000 is multiplied by 1000 first. Non-numeric input such as an ISO string
            // falls through to its first ten characters before "T".
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(if (n > 1_0000_000_000) Date(n) else Date(n * 1000))
        } catch (_: Throwable) { t.substringBefore("T").take(10) }
    }
    /**
     * Converts dp to pixels and truncates, so dp(12) at density 2.0 gives 24 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
