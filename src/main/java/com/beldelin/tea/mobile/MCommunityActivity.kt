/*
 * Runs a community feed screen: post cards with images and like, comment, tip and delete actions,
 * plus a composer that attaches picked images before posting. onCreate wires up the composer and
 * buttons, then either shows the single post passed in the intent or fetches the public feed with
 * load(). load replaces the posts list, and renderFeed rebuilds every card from that list. Card
 * handlers edit the post JSONObjects in place, so the new state survives later rebuilds. All
 * coroutines run on the main-thread scope, which onDestroy cancels.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.beldelin.tea.mobile.databinding.ActivityMcommunityBinding
import com.beldelin.tea.mobile.databinding.DialogCommunityAiBinding
import com.beldelin.tea.mobile.databinding.DialogUserProfileBinding
import com.beldelin.tea.mobile.fix.R

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 茶友圈：动态流（发帖、配图、AI 创作、点赞、评论、打赏、删帖、关注作者、私信作者、看大图）。
 * 从首页带 postJson 打开时只显示这一条动态。
 */
class MCommunityActivity : AppCompatActivity() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and onDestroy
     * cancels the whole scope so pending calls stop touching views once the activity is gone.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var b: ActivityMcommunityBinding
    /**
     * These are the live post objects: like() writes "liked" and "likes" into them, so the values
     * hold across renderFeed calls until load() replaces the list.
     */
    private val posts = mutableListOf<JSONObject>()
    /**
     * Picks add up across picker results and are only cleared after a successful publish.
     */
    private val picked = mutableListOf<Uri>()
    /**
     * Holds the server URLs for the current publish attempt; publish compares its size with picked
     * to decide whether every image made it.
     */
    private val uploaded = mutableListOf<String>()
    val maxLen = 500

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMcommunityBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.mcBack.setOnClickListener { finish() }
        // The LengthFilter also cuts pasted text to maxLen, so the counter can never go past
        // 500/500.
        b.mcComposer.filters = arrayOf(InputFilter.LengthFilter(maxLen))
        b.mcCount.text = "0/$maxLen"
        b.mcComposer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, bf: Int, c: Int) {}
            // A null Editable counts as length 0.
            override fun afterTextChanged(s: Editable?) { b.mcCount.text = "${s?.length ?: 0}/$maxLen" }
        })
        b.mcPickImg.setOnClickListener {
            // Allowing multiple selection means the result may come back as clipData or as a
            // single data URI, and onActivityResult handles both.
            val i = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(Intent.createChooser(i, "选择图片"), REQ_PICK)
        }
        b.mcPublish.setOnClickListener { scope.launch { publishPost() } }
        b.mcAi.setOnClickListener { showAiDialog() }

        // Bad JSON in the extra turns into null through runCatching, so the screen falls back to
        // the public feed instead of crashing.
        val one = intent.getStringExtra("postJson")?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Single-post mode never goes to the network.
        if (one != null) { posts.add(one); renderFeed() } else scope.launch { load() }
    }

    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    fun token(): String =
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

    private fun myUid(): String =
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("uid", "") ?: ""

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * A relative path gets the media host put in front of it; blank strings and anything starting
     * with "http", which includes https, pass through unchanged.
     */
    private fun absUrl(u: String) = if (u.isNotBlank() && !u.startsWith("http")) "https://media.example$u" else u

    suspend fun load() {
        b.mcLoading.visibility = View.VISIBLE
        // Any exception from the request becomes null; the spinner is hidden before the check, so
        // it is gone on both success and failure.
        val r = runCatching { ImApi.teaPosts(token(), "public") }.getOrNull()
        b.mcLoading.visibility = View.GONE
        // On failure this returns before posts.clear(), so the posts already shown stay in place.
        if (r == null) { toast("网络错误"); return }
        // A missing "data" or "posts" gives an empty array, which clears the feed and leads to the
        // placeholder text.
        val arr = r.optJSONObject("data")?.optJSONArray("posts") ?: JSONArray()
        posts.clear()
        // Entries that are not JSON objects are skipped.
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { posts.add(it) }
        renderFeed()
    }

    fun renderFeed() {
        // Every call throws away all cards and builds them again from posts.
        b.mcFeed.removeAllViews()
        if (posts.isEmpty()) {
            b.mcFeed.addView(TextView(this).apply {
                text = "还没有动态，来发第一条吧"; textSize = 13f; setTextColor(0xFF9CA3AF.toInt())
                gravity = Gravity.CENTER; setPadding(0, dp(40), 0, dp(40))
            })
            return
        }
        posts.forEach { b.mcFeed.addView(postCard(it)) }
    }

    private fun postCard(p: JSONObject): View {
        // A blank uid makes the name tap do nothing, because showAuthor returns at once.
        val uid = p.optString("uid")
        val name = p.optString("nickname").ifBlank { "茶友" }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card_white)
            setPadding(dp(12), dp(12), dp(12), dp(10))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, dp(4), 0, dp(4)) }
        }
        wrap.addView(TextView(this).apply {
            text = name; textSize = 14f; setTextColor(0xFF1F2937.toInt()); setTypeface(null, Typeface.BOLD)
            setOnClickListener { showAuthor(uid, name) }
        })
        wrap.addView(TextView(this).apply {
            text = p.optString("content"); textSize = 14f; setTextColor(0xFF1F2937.toInt()); setPadding(0, dp(6), 0, 0)
        })
        val imgs = p.optJSONArray("images")
        if (imgs != null && imgs.length() > 0) {
            // Images sit in one horizontal row of 90dp squares that does not wrap.
            val grid = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, 0) }
            for (i in 0 until imgs.length()) {
                val url = absUrl(imgs.optString(i))
                val iv = ImageView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(90), dp(90)).apply { setMargins(0, 0, dp(6), 0) }
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setOnClickListener(ImageZoomClickListener(this@MCommunityActivity, url))
                }
                // If enqueueing with Coil throws, the error is swallowed and that thumbnail stays
                // empty.
                runCatching {
                    coil.Coil.imageLoader(this).enqueue(coil.request.ImageRequest.Builder(this).data(url).target(iv).build())
                }
                grid.addView(iv)
            }
            wrap.addView(grid)
        }
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, 0) }
        val pid = p.optString("id")
        // The like state is captured when the card is built and handed to the click listener.
        val liked = p.optBoolean("liked")
        val likeBtn = action(bar, likeText(liked, p.optInt("likes", 0)))
        likeBtn.setOnClickListener(MCommunityActivityClickListener(this, pid, likeBtn, liked, p))
        action(bar, "💬 ${p.optInt("comments", 0)}").setOnClickListener { showComment(p) }
        action(bar, "💎 ${p.optInt("tips", 0)}").setOnClickListener { showTip(p) }
        // The isNotBlank check stops a logged-out user, whose uid is empty, from matching posts
        // that have no uid.
        if (uid.isNotBlank() && uid == myUid()) action(bar, "🗑 删除").setOnClickListener {
            AlertDialog.Builder(this).setTitle("删除动态").setMessage("确定删除这条动态？")
                .setPositiveButton("删除") { _, _ -> scope.launch { confirmDeleteAndReload(p) } }
                .setNegativeButton("取消", null).show()
        }
        wrap.addView(bar)
        return wrap
    }

    /**
     * Adds the view to the bar and returns it, so the caller can attach a click listener.
     */
    private fun action(bar: LinearLayout, t: String): TextView = TextView(this).apply {
        text = t; textSize = 13f; setTextColor(0xFF6B7280.toInt()); setPadding(0, dp(4), dp(18), dp(4))
        bar.addView(this)
    }

    /**
     * For example, liked=true with n=3 gives "❤️ 3".
     */
    private fun likeText(liked: Boolean, n: Int) = (if (liked) "❤️ " else "🤍 ") + n

    suspend fun like(pid: String, likeBtn: TextView, liked: Boolean, p: JSONObject) {
        val r = runCatching { ImApi.teaPostLike(token(), pid) }.getOrNull()
        // A null response or any success value other than true shows the server's error, or a
        // default message.
        if (r?.optBoolean("success") != true) { toast(r?.optString("error", "点赞失败") ?: "点赞失败"); return }
        val d = r.optJSONObject("data")
        val now = d?.optBoolean("liked", !liked) ?: !liked
        // If the server sends no counts, liked=false with 3 likes gives now=true and n=4;
        // liked=true with 0 likes gives max(0,-1)=0. A negative server count is treated as
        // missing.
        val n = d?.optInt("likes", -1)?.takeIf { it >= 0 } ?: maxOf(0, p.optInt("likes", 0) + if (now) 1 else -1)
        // Writing back into p lets the card keep its new state after renderFeed runs again.
        p.put("liked", now); p.put("likes", n)
        likeBtn.text = likeText(now, n)
    }

    suspend fun sendComment(p: JSONObject, text: String): JSONObject = postComment(p, text)

    private fun showComment(p: JSONObject) {
        val et = EditText(this).apply { hint = "写评论…" }
        AlertDialog.Builder(this).setTitle("评论").setView(et)
            .setPositiveButton("发送") { _, _ -> scope.launch { submitComment(et, this@MCommunityActivity, p) } }
            .setNegativeButton("取消", null).show()
    }

    private fun showTip(p: JSONObject) {
        val amounts = intArrayOf(1, 5, 10, 50)
        // The IntRef starts at 1 to match the preselected index 0; the choice handler updates it,
        // and the confirm action reads it.
        val amt = Ref.IntRef().apply { element = amounts[0] }
        AlertDialog.Builder(this).setTitle("打赏 💎")
            .setSingleChoiceItems(amounts.map { "$it 💎" }.toTypedArray(), 0) { _, w -> amt.element = amounts[w] }
            .setPositiveButton("打赏") { _, _ -> scope.launch { OpenTipLambda(this@MCommunityActivity, p, amt)() } }
            .setNegativeButton("取消", null).show()
    }

    /** 作者名片：关注 / 取消关注、私信。 */
    private fun showAuthor(uid: String, name: String) {
        if (uid.isBlank()) return
        val d = DialogUserProfileBinding.inflate(layoutInflater)
        // isSelf is passed to renderBtn and toggleFollow, which decide how the follow and message
        // buttons behave.
        val isSelf = uid == myUid()
        // Follow state starts as false until the card fetch below fills it in.
        val following = Ref.BooleanRef()
        d.upName.text = name
        d.upAvatarLetter.text = name.take(1)
        renderBtn(isSelf, d.upFollowBtn, d.upMsgBtn, following)
        // create() rather than show() keeps a handle, so the close and message buttons can dismiss
        // it.
        val dlg = AlertDialog.Builder(this).setView(d.root).create()
        d.upClose.setOnClickListener { dlg.dismiss() }
        d.upFollowBtn.setOnClickListener {
            scope.launch { toggleFollow(following, this@MCommunityActivity, uid, isSelf, d.upFollowBtn, d.upMsgBtn) }
        }
        d.upMsgBtn.setOnClickListener {
            dlg.dismiss()
            scope.launch { openDirectChat(this@MCommunityActivity, name, uid, this@MCommunityActivity) }
        }
        dlg.show()
        // The profile is fetched after the dialog opens; if the fetch fails, the name and buttons
        // keep their first values.
        scope.launch {
            val r = runCatching { fetchUserCard(this@MCommunityActivity, uid) }.getOrNull() ?: return@launch
            // The fields are read from "data" when it is present, otherwise from the top-level
            // object.
            val c = r.optJSONObject("data") ?: r
            // Uses "nickname" first, then "name", and overwrites the shown name only with a
            // non-blank value.
            c.optString("nickname").ifBlank { c.optString("name") }.takeIf { it.isNotBlank() }?.let { d.upName.text = it }
            d.upStats.text = "关注 ${c.optInt("followingCount")} · 粉丝 ${c.optInt("followerCount")}"
            following.element = c.optBoolean("isFollowing")
            renderBtn(isSelf, d.upFollowBtn, d.upMsgBtn, following)
        }
    }

    private fun showAiDialog() {
        val d = DialogCommunityAiBinding.inflate(layoutInflater)
        val dlg = AlertDialog.Builder(this).setView(d.root).create()
        d.caiClose.setOnClickListener { dlg.dismiss() }
        d.caiGen.setOnClickListener {
            val idea = d.caiInput.text.toString().trim()
            if (idea.isEmpty()) { toast("先写下你的想法"); return@setOnClickListener }
            // The button is disabled and relabelled before the launch; generateAiText receives the
            // button and the result view.
            d.caiGen.isEnabled = false; d.caiGen.text = "生成中…"
            scope.launch { generateAiText(idea, d.caiGen, d.caiResult) }
        }
        d.caiUse.setOnClickListener {
            // The generated text is read from caiResult's tag, not its visible text, so an empty
            // or non-String tag counts as nothing generated.
            val t = d.caiResult.tag as? String
            if (t.isNullOrBlank()) { toast("还没有生成文案"); return@setOnClickListener }
            // Moves the cursor to the end of the inserted text.
            b.mcComposer.setText(t); b.mcComposer.setSelection(t.length)
            dlg.dismiss()
        }
        dlg.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes, a cancelled picker and a missing result.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null) return
        val clip = data.clipData
        // Picks are added, never replaced, so choosing twice adds up the images.
        if (clip != null) for (i in 0 until clip.itemCount) picked.add(clip.getItemAt(i).uri)
        else data.data?.let { picked.add(it) }
        b.mcPickImg.text = "🖼 已选 ${picked.size} 张"
    }

    /** 上传一张图，成功的地址记入 uploaded。 */
    suspend fun uploadOneImage(uri: Uri) {
        // Reading runs on IO; an unreadable URI or an exception returns without adding to
        // uploaded.
        val bytes = withContext(Dispatchers.IO) {
            runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        } ?: return
        // The MIME type falls back to image/jpeg, and the file name always ends in .jpg.
        val mime = contentResolver.getType(uri) ?: "image/jpeg"
        val r = runCatching {
            ImApi.uploadBytes(token(), bytes, "post_${System.currentTimeMillis()}.jpg", mime, true)
        }.getOrNull()
        // Only a non-blank URL is recorded.
        r?.optJSONObject("data")?.optString("url")?.takeIf { it.isNotBlank() }?.let { uploaded.add(it) }
    }

    /** 发布：先逐张上传配图，再带签名发帖。 */
    suspend fun publish() {
        val text = b.mcComposer.text.toString().trim()
        // Text may be empty as long as images are picked.
        if (text.isEmpty() && picked.isEmpty()) { toast("写点什么吧"); return }
        b.mcPublish.isEnabled = false; b.mcLoading.visibility = View.VISIBLE
        // Clearing first keeps URLs from an earlier failed attempt from counting toward this one.
        uploaded.clear()
        for (u in picked) uploadImage(u)
        // If even one picked image has no uploaded URL, r stays null and nothing is posted.
        val r = if (uploaded.size < picked.size) null else {
            val mn = Ref.ObjectRef<String>().apply { element = LocalIdentity.loadMnemonic(this@MCommunityActivity) }
            // No local mnemonic means no key fetch; a failed fetch or missing encKey leaves it
            // empty.
            val encKey = if (mn.element.isBlank()) "" else runCatching { ImApi.identityKeyGet(token()) }.getOrNull()
                ?.optJSONObject("data")?.optString("encKey").orEmpty()
            // Signing runs on the Default dispatcher; an empty key skips it, and any exception
            // gives an empty signature, so the post still goes out unsigned.
            val sig = if (encKey.isBlank()) "" else
                runCatching { withContext(Dispatchers.Default) { PublishSignLambda(encKey, mn, text)() } }.getOrDefault("")
            runCatching { ImApi.teaPostPublish(token(), text, uploaded.toList(), "public", sig, "") }.getOrNull()
        }
        // Runs on every path, so the button is never left disabled.
        b.mcPublish.isEnabled = true; b.mcLoading.visibility = View.GONE
        if (r?.optBoolean("success") == true) {
            toast("✅ 已发布")
            // Only a successful post resets the composer and picked images, then reloads the feed.
            b.mcComposer.setText(""); picked.clear(); uploaded.clear(); b.mcPickImg.text = "🖼 配图"
            load()
        } else toast(if (uploaded.size < picked.size) "图片上传失败" else r?.optString("error", "发布失败") ?: "发布失败")
    }

    companion object {
        /**
         * Marks picker results in onActivityResult.
         */
        private const val REQ_PICK = 2101

        /** 点赞按钮的点击：在页面协程里发点赞。 */
        fun handleClick(activity: MCommunityActivity, postId: String, likeBtn: TextView, liked: Boolean, post: JSONObject, v: View?) {
            // Launching in the activity's scope means the like request is cancelled with the
            // activity.
            activity.scope.launch { PostCardLikeLambda(activity, postId, likeBtn, liked, post)() }
        }
    }
}
