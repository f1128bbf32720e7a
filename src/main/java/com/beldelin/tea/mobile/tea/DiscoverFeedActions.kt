/*
 * Adds the discover feed's actions to the home screen. install starts a loop on the main looper
 * (every TEA_DISCOVER_POLL_MS) that finds the post cards HomeActivity has put into discoverFeed,
 * matches each card to its post by the content text, and appends a like button with its count, a
 * share button and the liked-by box. The post list comes from the same feed endpoint, fetched at
 * most once per TEA_DISCOVER_FETCH_MIN_MS. A like is shown at once and rolled back by
 * LikeResultCallback when the server refuses it. Share offers forward to a chat (with search),
 * copy link and the system share sheet.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.beldelin.tea.mobile.HomeActivity
import com.beldelin.tea.mobile.ImApi
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** 发现页动态：点赞、分享/转发；我的动态点击。 */
object DiscoverFeedActions {
    /** 一条动态；liked / likes / likedUids 随点赞变化。 */
    class PostData(
        val id: String, val uid: String, val nickname: String, val content: String,
        var likes: Int, var liked: Boolean, val likedUids: MutableList<String>,
    )

    /** 转发目标：一个会话。 */
    class ImChannel(val id: String, val type: Int, val name: String)

    /** 点赞图标：active 为已赞。 */
    class IconView(c: Context) : TextView(c) {
        /**
         * Setting active also swaps the heart glyph, so the icon always matches the flag.
         */
        var active: Boolean = false
            set(v) { field = v; text = if (v) "❤️" else "🤍" }
        /**
         * A new icon starts unliked until the caller sets active.
         */
        init { textSize = 16f; text = "🤍" }
    }

    /** 本人 uid（install 时从偏好读取）。 */
    var myUid: String = ""
    /** 本次运行中点过赞的动态 id。 */
    val discoverLiked: MutableSet<String> = mutableSetOf()
    /** 最近一次我的动态点击是否打开了动态。 */
    var handledMyPostTap: Boolean = false

    /**
     * Handler on the main looper that drives the polling loop, so every decorate pass runs on the
     * UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Coroutines start on the main dispatcher; SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Marks a card that already has its action row, so later passes skip it.
     */
    private const val CARD_TAG = "tea_post_actions"
    /**
     * Posts from the last successful fetch; decorate matches cards against this list.
     */
    private var feedPosts: List<PostData> = emptyList()
    /**
     * Start time of the last fetch in ms; 0 means none yet, which lets the first fetch through
     * without waiting.
     */
    private var lastFetch = 0L
    /**
     * True while a request is in flight, so later passes do not start a second one.
     */
    private var fetching = false

    /**
     * Lets Java callers use install as a static method on the object.
     */
    @JvmStatic
    fun install(act: HomeActivity?) {
        if (act == null) return
        // A missing uid becomes "", which turns off every check against the user's own uid.
        myUid = act.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).getString("uid", "") ?: ""
        // Each home screen starts with its own post list.
        feedPosts = emptyList(); lastFetch = 0L
        // Each install starts its own loop, tied to the activity it was given.
        schedule(act)
    }

    /** Runs until the activity is finishing; each pass decorates the cards added since the last one. */
    private fun schedule(act: HomeActivity) {
        ui.postDelayed({
            // Once the activity is finishing or destroyed the loop stops rescheduling, so the
            // handler drops its reference to it.
            if (!act.isFinishing && !act.isDestroyed) {
                // runCatching keeps an error in one pass from ending the loop.
                runCatching { decorate(act) }
                schedule(act)
            }
        }, TEA_DISCOVER_POLL_MS)
    }

    private fun decorate(act: HomeActivity) {
        // When the current layout has no feed view the pass does nothing.
        val feed = act.findViewById<LinearLayout?>(R.id.discoverFeed) ?: return
        // Set when some card has no matching post yet; it triggers one fetch after the loop.
        var missing = false
        // Counts cards per content text, decorated ones included, so each card keeps the same
        // index on every pass.
        val seen = mutableMapOf<String, Int>()
        for (i in 0 until feed.childCount) {
            // Only LinearLayout children whose second child is a TextView are treated as post
            // cards.
            val card = feed.getChildAt(i) as? LinearLayout ?: continue
            // HomeActivity's card: header first, then the content text.
            val text = (card.getChildAt(1) as? TextView)?.text?.toString() ?: continue
            // The n-th card with this text belongs to the n-th post with the same content.
            val nth = (seen[text] ?: 0).also { seen[text] = it + 1 }
            // The tag check comes after counting, so decorated cards still advance the per-text
            // index.
            if (card.tag == CARD_TAG) continue
            // Example: two cards reading "hi" and posts A then B with content "hi": the first card
            // gets A (nth 0), the second B (nth 1); a third such card finds no post.
            val post = feedPosts.filter { it.content == text }.getOrNull(nth)
            // Unmatched cards stay untagged and are retried on later passes, once a fetch has
            // brought their post.
            if (post == null) { missing = true; continue }
            addActions(act, card, post)
            // Tagged only after addActions returns, so a card whose decoration threw is tried
            // again next pass.
            card.tag = CARD_TAG
        }
        // At most one fetch per pass, however many cards were unmatched.
        if (missing) fetch(act)
    }

    private fun fetch(act: HomeActivity) {
        val now = System.currentTimeMillis()
        // Returns early while a request runs or within the minimum gap: a call at lastFetch +
        // TEA_DISCOVER_FETCH_MIN_MS - 1 is skipped, one at exactly the gap proceeds.
        if (fetching || (lastFetch > 0 && now - lastFetch < TEA_DISCOVER_FETCH_MIN_MS)) return
        // lastFetch is stamped at the start, so a failing request still waits the full gap before
        // the next try.
        fetching = true; lastFetch = now
        scope.launch {
            // Any exception becomes null and is handled like an empty answer.
            val r = runCatching { ImApi.teaPosts(act.token, "public") }.getOrNull()
            // Cleared before parsing, so a malformed response cannot leave fetching stuck at true.
            fetching = false
            // Without data.posts the previous list is kept.
            val arr = r?.optJSONObject("data")?.optJSONArray("posts") ?: return@launch
            // Replaces the whole list; cards already decorated keep the PostData they were given.
            feedPosts = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::postOf) }
        }
    }

    private fun postOf(p: JSONObject): PostData {
        val id = p.optString("id")
        val uids = p.optJSONArray("likedUids")
        // A missing likedUids array gives an empty range, so the !! is only reached when uids is
        // non-null.
        val likedUids = (0 until (uids?.length() ?: 0)).map { uids!!.optString(it) }.toMutableList()
        // Liked when the server says so, when the list holds the user's uid, or when this run
        // liked it, so a post liked here stays shown as liked after a refetch.
        val liked = p.optBoolean("liked", false) || (myUid.isNotBlank() && myUid in likedUids) || id in discoverLiked
        return PostData(id, p.optString("uid"), p.optString("nickname"), p.optString("content"), p.optInt("likes", 0), liked, likedUids)
    }

    private fun addActions(act: Activity, card: LinearLayout, post: PostData) {
        // Per-card state lives in Ref boxes shared by the click listener and the result callback;
        // busy blocks new clicks while a request is pending.
        val busy = Ref.BooleanRef()
        val liked = Ref.BooleanRef().apply { element = post.liked }
        val likeCount = Ref.IntRef().apply { element = post.likes }
        val likeIcon = IconView(act).apply { active = post.liked }
        // The right padding keeps the count apart from the share button.
        val likeTv = TextView(act).apply { text = post.likes.toString(); setPadding(TeaApi.dp(act, 4), 0, TeaApi.dp(act, 16), 0) }
        val likeBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        val likeBtn = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; addView(likeIcon); addView(likeTv) }
        // All per-card state goes into this card's own listener, so each card toggles on its own.
        likeBtn.setOnClickListener(LikeClickListener(busy, liked, likeCount, post.id, post, likeIcon, likeTv, act, likeBox))
        val share = TextView(act).apply { text = "↗ 分享"; setOnClickListener { showShareSheet(act, post) } }
        // Added after the existing children, so getChildAt(1) in decorate still finds the content
        // text.
        card.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, TeaApi.dp(act, 6), 0, 0)
            addView(likeBtn); addView(share)
        })
        // likeBox sits under the action row; refreshLikeBox fills it or hides it when nobody has
        // liked.
        card.addView(likeBox)
        refreshLikeBox(act, post, likeBox)
    }

    /** Shows the like at once; LikeResultCallback keeps it or rolls it back when the server answers. */
    fun likeClick(
        busy: Ref.BooleanRef, liked: Ref.BooleanRef, likeCount: Ref.IntRef, key: String, post: PostData,
        likeIcon: IconView, likeTv: TextView, activity: Activity, likeBox: LinearLayout, v: View,
    ) {
        // A click while a request is still pending is ignored.
        if (busy.element) return
        busy.element = true
        val beforeLiked = liked.element
        val beforeCount = likeCount.element
        val now = !beforeLiked
        liked.element = now
        // The count is clamped at zero: liking at 3 gives 4, unliking at 0 stays 0.
        likeCount.element = maxOf(0, beforeCount + if (now) 1 else -1)
        post.liked = now
        post.likes = likeCount.element
        // discoverLiked records the choice so postOf keeps it after the next refetch.
        if (now) discoverLiked.add(key) else discoverLiked.remove(key)
        if (now) {
            // The user's uid is added once and only when known; removing an absent uid changes
            // nothing.
            if (myUid.isNotBlank() && !post.likedUids.contains(myUid)) post.likedUids.add(myUid)
        } else post.likedUids.remove(myUid)
        likeIcon.active = now
        likeTv.text = likeCount.element.toString()
        refreshLikeBox(activity, post, likeBox)
        // The before values are captured so the callback can restore the earlier state if the
        // server refuses.
        val done = LikeResultCallback(busy, liked, post, key, likeCount, likeIcon, likeTv, activity, likeBox, beforeLiked, beforeCount)
        scope.launch {
            // An exception gives null, which reaches the callback as success false, liked equal to
            // the optimistic value and likes -1.
            val r = runCatching { ImApi.teaPostLike(TeaApi.token(activity), post.id) }.getOrNull()
            val d = r?.optJSONObject("data")
            // The error text prefers "error" and falls back to "message"; it is null when there
            // was no response.
            val err = r?.optString("error")?.ifBlank { r.optString("message") }
            // Missing fields in data fall back to the optimistic liked value and to -1 for the
            // count.
            done.invoke(r?.optBoolean("success") == true, d?.optBoolean("liked", now) ?: now, d?.optInt("likes", -1) ?: -1, err)
        }
    }

    /** 点赞人一栏：无人点赞时隐藏。 */
    fun refreshLikeBox(activity: Activity, post: PostData, likeBox: LinearLayout) {
        // Rebuilt from scratch on each call, so repeated refreshes never stack lines.
        likeBox.removeAllViews()
        if (post.likedUids.isEmpty()) { likeBox.visibility = View.GONE; return }
        likeBox.visibility = View.VISIBLE
        likeBox.addView(TextView(activity).apply {
            // Uids are shown as they are, with the user's own replaced by a fixed label; e.g.
            // ["12", myUid] gives "❤ 12、我".
            text = "❤ " + post.likedUids.joinToString("、") { if (it == myUid) "我" else it }
            textSize = 12f; setTextColor(Color.parseColor("#8B5E3C"))
        })
    }

    /**
     * The post link is TEA_BASE followed by /post/ and the id.
     */
    private fun shareUrl(post: PostData) = "$TEA_BASE/post/${post.id}"

    private fun showShareSheet(act: Activity, post: PostData) {
        // The dialog is only known after show, so the items read it through this Ref when clicked.
        val dlg = Ref.ObjectRef<AlertDialog?>()
        val url = shareUrl(post)
        // The content is cut to TEA_FORWARD_TEXT_MAX characters and the link follows on its own
        // line.
        val text = post.content.take(TEA_FORWARD_TEXT_MAX) + "\n" + url
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(TeaApi.dp(act, 20), TeaApi.dp(act, 8), TeaApi.dp(act, 20), 0) }
        fun item(label: String, run: () -> Unit) = box.addView(TextView(act).apply {
            this.text = label; textSize = 16f; setPadding(0, TeaApi.dp(act, 12), 0, TeaApi.dp(act, 12))
            setOnClickListener { run() }
        })
        item("转发给好友") { ShareSheetForward(dlg, act, post).invoke() }
        // Copying happens before the dialog closes; the system share below closes the dialog
        // first.
        item("复制链接") { CopyUrlAction(act, url).invoke(); DismissShareDialog(dlg).invoke() }
        item("系统分享") { DismissShareDialog(dlg).invoke(); ShareTextAction(post, text, act).invoke() }
        // The cancel button has no listener and just closes the dialog.
        dlg.element = AlertDialog.Builder(act).setTitle("分享").setView(box).setNegativeButton("取消", null).show()
    }

    /** 转发选择：搜索框 + 私聊列表，列表加载完成后按已输入的关键字渲染。 */
    fun showForwardPicker(activity: Activity, post: PostData) {
        // Filled after show, so the cancel handler and row clicks can close the dialog through it.
        val dlg = Ref.ObjectRef<AlertDialog?>()
        // Stays false until the channel list arrives; render shows only a loading hint until then.
        val loaded = Ref.BooleanRef()
        val all = mutableListOf<ImChannel>()
        val search = EditText(activity).apply { hint = "搜索好友" }
        val listBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(TeaApi.dp(activity, 20), TeaApi.dp(activity, 8), TeaApi.dp(activity, 20), 0)
            addView(search); addView(ScrollView(activity).apply { addView(listBox) })
        }
        // The watcher renders the list again on each change of the search text.
        search.addTextChangedListener(ForwardSearchWatcher(listBox, loaded, activity, all, dlg, post))
        dlg.element = AlertDialog.Builder(activity).setTitle("转发给").setView(box)
            .setNegativeButton("取消") { _, _ -> DismissForwardDialog(dlg).invoke() }.show()
        // The first render runs while loaded is false, so it shows the loading hint.
        showForwardPickerRender(listBox, loaded, activity, all, dlg, post, "")
        val onLoaded = ForwardChannelsLoaded(all, loaded, search, listBox, activity, dlg, post)
        scope.launch {
            // Only the direct-message entries under data.dms are offered as targets.
            val dms = runCatching { ImApi.channels(TeaApi.token(activity)) }.getOrNull()
                ?.optJSONObject("data")?.optJSONArray("dms")
            // Any failure yields an empty list; a missing type defaults to 4.
            onLoaded.invoke((0 until (dms?.length() ?: 0)).mapNotNull { dms!!.optJSONObject(it) }
                .map { ImChannel(it.optString("id"), it.optInt("type", 4), it.optString("name")) })
        }
    }

    fun showForwardPickerRender(
        listBox: LinearLayout, loaded: Ref.BooleanRef, activity: Activity, all: List<ImChannel>,
        dlg: Ref.ObjectRef<AlertDialog?>, post: PostData, query: String,
    ) {
        listBox.removeAllViews()
        fun hint(s: String) = listBox.addView(TextView(activity).apply { text = s; setTextColor(Color.GRAY); setPadding(0, TeaApi.dp(activity, 12), 0, 0) })
        // Before loading finishes the list shows only the hint, whatever the query.
        if (!loaded.element) { hint("加载中…"); return }
        val q = query.trim()
        // The query is trimmed and matched as a case-insensitive substring of the name; an empty
        // query keeps every channel.
        val hits = all.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }
        // When nothing matches, a single not-found hint replaces the list.
        if (hits.isEmpty()) { hint("没有找到会话"); return }
        hits.forEach { ch ->
            listBox.addView(TextView(activity).apply {
                text = ch.name; textSize = 16f; setPadding(0, TeaApi.dp(activity, 12), 0, TeaApi.dp(activity, 12))
                setOnClickListener { forward(activity, ch, post, dlg) }
            })
        }
    }

    private fun forward(activity: Activity, ch: ImChannel, post: PostData, dlg: Ref.ObjectRef<AlertDialog?>) {
        // Same text as the system share: the cut content, a newline, then the post link.
        val text = post.content.take(TEA_FORWARD_TEXT_MAX) + "\n" + shareUrl(post)
        // The picker closes before the send starts; the outcome arrives later as a toast.
        DismissForwardDialog(dlg).invoke()
        scope.launch {
            val r = runCatching { ImApi.send(TeaApi.token(activity), ch.id, ch.type, text) }.getOrNull()
            // Only an explicit success true counts; a null or refused response shows the failure
            // toast.
            toast(activity, if (r?.optBoolean("success") == true) "已转发给 ${ch.name}" else "转发失败")
        }
    }

    fun copyText(activity: Activity, text: String) {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip always carries the label "link" and the toast always speaks of a link, whatever
        // text is passed.
        cm.setPrimaryClip(ClipData.newPlainText("link", text))
        toast(activity, "已复制链接")
    }

    fun toast(activity: Activity, msg: String) = Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

    /** Clicks the row under the tap in the my-posts list; true when a row took the click. */
    fun openMyPostFromTap(act: Activity, rv: View, e: MotionEvent): Boolean {
        // Returns false when the view is not a RecyclerView or no row lies under the tap.
        val row = (rv as? RecyclerView)?.findChildViewUnder(e.x, e.y) ?: return false
        // performClick runs only for a row with a click listener; the result is true only when
        // both hold.
        return row.hasOnClickListeners() && row.performClick()
    }
}
