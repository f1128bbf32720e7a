/*
 * Hosts the signed-in home screen: four pages (messages, city, discover, mine) share one layout,
 * and the bottom navigation switches between them through showPage. onCreate checks for a stored
 * token, wires every button, then starts independent coroutines on a Main-dispatched scope that
 * fetch conversations, profile data and update info from ImApi. Each loader parses the JSON reply,
 * fills views, and on any failure simply returns. The convos list is rebuilt by loadChannels and
 * read by the search dialog and the conversation adapter. The scope is cancelled in onDestroy,
 * which stops any load still running.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The token field is read by every ImApi call, so it must be set in onCreate before any loader
 * starts.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Filled from preferences in onCreate; a blank value sends the user to login instead.
     */
    lateinit var token: String
    /**
     * Runs on the Main dispatcher, so loaders can touch views directly after their calls return.
     * SupervisorJob keeps one failed loader from cancelling the others.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var convosRv: RecyclerView

    private lateinit var bottomNav: BottomNavigationView
    private lateinit var pageMessages: View
    private lateinit var pageCity: View
    private lateinit var pageDiscover: View
    private lateinit var pageMine: View
    private lateinit var tvTeaTitle: TextView

    /**
     * One row of the conversation list. loadChannels builds type 3 for groups, with a blank
     * peerUid, and type 4 for direct chats. lastTs orders the list, newest first.
     */
    data class Convo(
        val id: String, val type: Int,
        val name: String, val peerUid: String,
        val lastMsg: String = "", val avatar: String = "",
        val lastTs: Long = 0, val pinned: Boolean = false
    )
    /**
     * Cleared and refilled by each loadChannels run, and searched by showSearchDialog.
     */
    val convos = mutableListOf<Convo>()
    private var regionLabel = ""

    /**
     * Read from preferences on first access only. Later changes live in this in-memory set and are
     * written back by savePinned.
     */
    private val pinnedChannels: MutableSet<String> by lazy {
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
            .getStringSet("pinned_channels", emptySet())?.toMutableSet() ?: mutableSetOf()
    }
    /**
     * The pinned ids the parsers mark rows with. The JVM name differs because the lazy property
     * above already compiles to a getPinnedChannels getter.
     */
    @JvmName("pinnedChannelIds")
    fun getPinnedChannels(): Set<String> = pinnedChannels

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val prefs = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
        // A missing key and a stored blank value are treated the same, since either one yields an
        // empty token.
        token = prefs.getString("***", "") ?: ""
        // Returning right after finish skips view binding, the background loads and the service
        // starts for a user who is not signed in.
        if (token.isBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }

        bottomNav     = findViewById(R.id.bottomNav)
        pageMessages  = findViewById(R.id.pageMessages)
        pageCity      = findViewById(R.id.pageCity)
        pageDiscover  = findViewById(R.id.pageDiscover)
        pageMine      = findViewById(R.id.pageMine)
        convosRv      = findViewById(R.id.convosRv)
        // The conversation list needs a layout manager before loadChannels sets its adapter.
        convosRv.layoutManager = LinearLayoutManager(this)

        tvTeaTitle = findViewById(R.id.teaTitle)

        // The add button toggles the add panel between visible and gone. Tapping the panel itself
        // hides it again.
        findViewById<View>(R.id.btnMsgAdd).setOnClickListener {
            findViewById<View>(R.id.msgAddPanel).let {
                it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        findViewById<View>(R.id.msgAddPanel).setOnClickListener { it.visibility = View.GONE }
        // Each panel action hides the panel first, so it is closed when the user comes back to
        // this screen.
        findViewById<View>(R.id.panScan).setOnClickListener {
            findViewById<View>(R.id.msgAddPanel).visibility = View.GONE
            startActivity(Intent(this, MScanActivity::class.java))
        }
        findViewById<View>(R.id.panPay).setOnClickListener {
            findViewById<View>(R.id.msgAddPanel).visibility = View.GONE
            startActivity(Intent(this, MWalletActivity::class.java))
        }

        findViewById<View>(R.id.panGroup).setOnClickListener {
            findViewById<View>(R.id.msgAddPanel).visibility = View.GONE
            showCreateGroupDialog()
        }

        findViewById<View>(R.id.btnMsgSearch).setOnClickListener {
            showSearchDialog()
        }

        findViewById<View>(R.id.btnDiscoverPost).setOnClickListener {
            startActivity(Intent(this, MCommunityActivity::class.java))
        }

        findViewById<View>(R.id.btnCircleCity).setOnClickListener {
            startActivity(Intent(this, MCityListActivity::class.java))
        }
        findViewById<View>(R.id.btnCircleClan).setOnClickListener {
            startActivity(Intent(this, MClanActivity::class.java))
        }
        findViewById<View>(R.id.btnCircleMeeting).setOnClickListener {
            startActivity(Intent(this, MeetingActivity::class.java))
        }
        findViewById<View>(R.id.btnCircleHotspot).setOnClickListener {
            startActivity(Intent(this, MHotActivity::class.java))
        }
        // These three entries use click-handler objects that receive this activity, not inline
        // lambdas.
        findViewById<View>(R.id.btnCircleAdVideo).setOnClickListener(AdCreateClickListener(this))
        findViewById<View>(R.id.btnCircleMusic).setOnClickListener(MHomeMusicClick(this))
        // this id comes from the app module's R, not the fix module's
        findViewById<View>(com.beldelin.tea.mobile.R.id.btnCircleFarm).setOnClickListener(MHomeFarmClick(this))

        // Clearing the preferences removes the token, the uid, the pinned channels and the ddfs
        // flag together, so the next launch starts signed out.
        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).edit().clear().apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.btnCrashLog).setOnClickListener { showCrashLog() }
        findViewById<View>(R.id.mineService).setOnClickListener {
            startActivity(Intent(this, MServiceActivity::class.java))
        }

        findViewById<View>(R.id.mineFollowFollowing).setOnClickListener {
            startActivity(Intent(this, MFollowListActivity::class.java).putExtra("type", "following")) }
        findViewById<View>(R.id.mineFollowFollower).setOnClickListener {
            startActivity(Intent(this, MFollowListActivity::class.java).putExtra("type", "follower")) }
        findViewById<View>(R.id.btnMineScan).setOnClickListener { showMyProfileQr() }
        findViewById<View>(R.id.btnMineSettings).setOnClickListener {
            startActivity(Intent(this, MSettingsActivity::class.java)) }

        // Returning true marks the tapped item as selected, including for ids not matched above.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_messages -> showPage(pageMessages)
                R.id.nav_city     -> showPage(pageCity)
                R.id.nav_discover -> showPage(pageDiscover)
                R.id.nav_mine     -> showPage(pageMine)
            }
            true
        }

        // showUser shows the cached name at once. loadMineAssets replaces it with fresh data once
        // the server answers.
        showUser()
        bindMineGrid()
        showPage(pageMessages)

        // Each loader is its own coroutine, so a slow or failing request does not hold up the
        // others.
        scope.launch { loadChannels() }
        scope.launch { loadMineAssets() }
        scope.launch { loadMineInviter() }
        scope.launch { loadMineSignature() }
        scope.launch { checkAppUpdate() }
        // Service starts are wrapped in runCatching, so a refused start does not abort onCreate.
        // On Android O and later, a foreground start is required.
        runCatching {
            val i = Intent(this, IncomingCallService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i) else startService(i)
        }
        runCatching { TeaBackupScheduler.schedule(this) }
        // The node service runs only when the contribute_ddfs preference is true, and it defaults
        // to off.
        runCatching {
            val pref = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
            if (pref.getBoolean("contribute_ddfs", false)) {
                val svc = Intent(this, DdfsNodeService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
            }
        }
        // Notification permission exists as a runtime permission only from API 33. Here it is
        // requested once per onCreate while it is still denied, and 3001 is the request code.
        if (Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            runCatching { androidx.core.app.ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 3001) }
        }
        com.beldelin.tea.mobile.tea.TeaNotice.install(this)
        com.beldelin.tea.mobile.tea.AvatarSender.start(this)
        com.beldelin.tea.mobile.tea.DiscoverFeedActions.install(this)
    }

    /**
     * Visibility is chosen by reference identity, so exactly one page is visible. Every switch to
     * discover starts a fresh feed load.
     */
    private fun showPage(page: View) {
        pageMessages.visibility = if (page === pageMessages) View.VISIBLE else View.GONE
        pageCity.visibility     = if (page === pageCity)     View.VISIBLE else View.GONE
        pageDiscover.visibility = if (page === pageDiscover) View.VISIBLE else View.GONE
        pageMine.visibility     = if (page === pageMine)     View.VISIBLE else View.GONE
        if (page === pageDiscover) scope.launch { loadDiscover() }
    }

    private fun showUser() {
        val prefs = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
        // Shows the nickname that loadMineAssets last saved under auth_user, after a fixed prefix;
        // on a first run the name part is empty.
        findViewById<TextView>(R.id.tvMineUser).text = "已登录：" + (prefs.getString("auth_user", "") ?: "")
    }

    /**
     * Maps each grid cell to its label. The label is used only for the fallback toast in
     * onMineEntry.
     */
    private fun bindMineGrid() {
        mapOf(
            R.id.mineSpaceImages   to "影像空间",
            R.id.mineTeam          to "我的伙伴",
            R.id.mineVideos        to "我的视频",
            R.id.mineFiles         to "我的文件",
            R.id.minePosts         to "我的作品",
            R.id.mineVerify        to "验证身份",
            R.id.mineBackup        to "数据备份",
            R.id.mineStorage       to "备份找回",
            R.id.mineTickets       to "银票",
            R.id.mineCheckin       to "签到",
            R.id.mineLeader        to "封神榜",
            R.id.mineExchange      to "飞升台",
            R.id.minePaypass       to "支付密码",
            R.id.mineLlm           to "大模型",
            R.id.mineAvatarBot     to "智能管家",
            R.id.mineAgentApply    to "申请城市代理"
        ).forEach { (id, name) ->
            findViewById<View>(id).setOnClickListener { onMineEntry(id, name) }
        }
    }

    /**
     * Entries without a case here fall through to a "coming soon" toast built from the label.
     */
    private fun onMineEntry(id: Int, name: String) {
        when (id) {
            R.id.mineSpaceImages -> openSpace("image")
            R.id.mineVideos -> openSpace("video")
            R.id.mineFiles -> openSpace("file")
            R.id.mineTickets   -> startActivity(Intent(this, MTicketsActivity::class.java))
            R.id.mineTeam      -> startActivity(Intent(this, MTeamActivity::class.java))
            R.id.mineCheckin   -> startActivity(Intent(this, MCheckinActivity::class.java))
            R.id.minePosts     -> startActivity(Intent(this, MMyPostsActivity::class.java))
            R.id.mineLeader    -> startActivity(Intent(this, MLeaderboardActivity::class.java))
            R.id.mineExchange  -> startActivity(Intent(this, MExchangeActivity::class.java))
            R.id.minePaypass   -> startActivity(Intent(this, MPaypassActivity::class.java))
            R.id.mineVerify    -> startActivity(Intent(this, MIdentityActivity::class.java))
            // The backup and storage entries open the same screen and differ only in the mode
            // extra.
            R.id.mineBackup    -> startActivity(Intent(this, MStorageActivity::class.java).putExtra("mode", "backup"))
            R.id.mineStorage   -> startActivity(Intent(this, MStorageActivity::class.java).putExtra("mode", "storage"))
            R.id.mineLlm       -> startActivity(Intent(this, MLlmActivity::class.java))
            R.id.mineAvatarBot -> startActivity(Intent(this, MAvatarActivity::class.java))
            R.id.mineAgentApply -> agentApplyDialog()
            else               -> toast("$name 功能开发中")
        }
    }
    /**
     * kind selects image, video or file space in the target screen.
     */
    private fun openSpace(kind: String) = startActivity(Intent(this, MSpaceActivity::class.java).putExtra("kind", kind))

    /**
     * Fetches the profile, fills the mine page header, and caches the nickname and uid that other
     * screens and the profile QR code depend on.
     */
    internal suspend fun loadMineAssets() {
        val res = runCatching { ImApi.me(token) }.getOrNull() ?: return
        // Accepts the user object either under data.user, directly under data, or at the top
        // level, falling back step by step.
        val root = res.optJSONObject("data") ?: res
        val u = root.optJSONObject("user") ?: root
        val mem = u.optJSONObject("membership")
        // Uses the nickname first, then the username, then the part of the email before the @; for
        // an email "tea@host" the result is "tea".
        val nickname = u.optString("nickname").ifBlank {
            u.optString("username").ifBlank { u.optString("email").substringBefore("@") }
        }
        // The membership tier takes precedence over memberTier, and a blank result counts as free.
        // Unknown tiers get the generic VIP label.
        val tier = (mem?.optString("tier") ?: u.optString("memberTier")).ifBlank { "free" }
        val memberLabel = when (tier) {
            "smartws"    -> "👑 智茶·VIP"
            "local_vip"  -> "☕ 本地VIP"
            "basic"      -> "🎫 基础VIP"
            "director"   -> "⭐ VIP"
            "enterprise" -> "⭐ VIP"
            "diamond"    -> "💎 钻石VIP"
            "gold"       -> "👑 黄金VIP"
            "free"       -> "茶客"
            else         -> "⭐ VIP"
        }
        // Uses avatarUrl, then avatar. null means neither is set, in which case the image load is
        // skipped.
        val avatarUrl = u.optString("avatarUrl").ifBlank { u.optString("avatar") }.ifBlank { null }
        runOnUiThread {
            findViewById<TextView>(R.id.tvMineUser).text = nickname
            findViewById<TextView>(R.id.mineTier).text = memberLabel
            // The text avatar shows the first character of the nickname, or "?" when the nickname
            // is blank.
            findViewById<TextView>(R.id.mineAvatar).text = nickname.take(1).ifBlank { "?" }
            if (avatarUrl != null) {
                runCatching {
                    val iv = findViewById<ImageView>(R.id.mineAvatarImg)
                    val loader = coil.Coil.imageLoader(iv.context)
                    val req = coil.request.ImageRequest.Builder(iv.context)
                        .data(avatarUrl).target(iv)
                        .transformations(coil.transform.CircleCropTransformation())
                        .build()
                    loader.enqueue(req)
                }
            }
        }
        // The nickname saved here is what showUser shows on the next launch.
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).edit().putString("auth_user", nickname).apply()
        val uid = u.optString("id").ifBlank { root.optString("id") }
        // A uid is written only when one is present, so a reply without an id keeps the previously
        // saved uid.
        if (uid.isNotBlank()) getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).edit().putString("uid", uid).apply()
        // These follow-up loads run after the profile is known. Inviter and signature were already
        // started in onCreate, so those two run a second time here.
        scope.launch { loadMineInviter() }
        scope.launch { loadMineSignature() }
        scope.launch { loadMineVerified() }
        scope.launch { loadMineRegion() }
        scope.launch { loadMineFollowStats() }
    }

    internal suspend fun loadMineFollowStats() {
        // A missing data object leaves the counters untouched. Missing counts inside it show as 0.
        val stats = runCatching { ImApi.followStats(token) }.getOrNull()?.optJSONObject("data") ?: return
        val following = stats.optInt("followingCount", 0)
        val follower  = stats.optInt("followerCount", 0)
        runOnUiThread {
            findViewById<TextView>(R.id.mineFollowFollowingNum).text = following.toString()
            findViewById<TextView>(R.id.mineFollowFollowerNum).text = follower.toString()
        }
    }

    internal suspend fun loadMineSignature() {
        // An empty signature string clears the field.
        val data = runCatching { ImApi.settingsGet(token) }.getOrNull()?.optJSONObject("data") ?: return
        val sig = data.optString("signature")
        runOnUiThread { findViewById<TextView>(R.id.mineSignature).text = sig }
    }

    internal suspend fun loadMineVerified() {
        // Any failure or missing field counts as not bound, which hides the badge.
        val bound = runCatching { ImApi.identityInfo(token) }.getOrNull()?.optJSONObject("data")?.optBoolean("bound", false) ?: false
        runOnUiThread { findViewById<View>(R.id.mineVerifiedBadge).visibility = if (bound) View.VISIBLE else View.GONE }
    }

    /**
     * Appends the province to whatever the inviter line already holds, separated by " · ". It runs
     * on the scope's Main dispatcher, so it edits the view directly.
     */
    internal suspend fun loadMineRegion() {
        val data = runCatching { ImApi.geoIp(token) }.getOrNull()?.optJSONObject("data") ?: return
        val prov = data.optString("province")
        if (prov.isNotBlank()) {
            regionLabel = "📍$prov"
            val tv = findViewById<TextView>(R.id.mineInviter)
            tv.text = if (tv.text.isNullOrBlank()) "📍$prov" else "${tv.text} · 📍$prov"
        }
    }

    /**
     * Sets the inviter line, keeping any province already shown. A blank username leaves only the
     * province.
     */
    internal suspend fun loadMineInviter() {
        val inv = runCatching { ImApi.myInviter(token) }.getOrNull() ?: return
        val data = inv.optJSONObject("data") ?: return
        val name = data.optString("username")
        runOnUiThread {
            val base = if (name.isNotBlank()) "推荐人：$name" else ""
            findViewById<TextView>(R.id.mineInviter).text =
                if (regionLabel.isBlank()) base else if (base.isBlank()) regionLabel else "$base · $regionLabel"
        }
    }

    /**
     * Rebuilds the conversation list from the channels reply. It orders the list, sums the unread
     * counts into the title, and installs a new adapter. If the request fails or has no data, the
     * previous list and adapter stay as they are.
     */
    internal suspend fun loadChannels() {
        val res = runCatching { ImApi.channels(token) }.getOrNull()
            ?: return
        val data = res.optJSONObject("data") ?: return
        // The list is cleared only after a valid reply arrives, so a failed refresh does not empty
        // the screen.
        val shown = convos.toList()
        convos.clear()
        val groups = data.optJSONArray("groups") ?: org.json.JSONArray()
        val dms    = data.optJSONArray("dms")    ?: org.json.JSONArray()
        // Both lists are parsed the way ChatsActivity reads this reply (id, type, name, lastMsg,
        // lastTs; groups type 3, direct chats type 4), each row pinned when its id is in
        // getPinnedChannels.
        groups.forEachArr(GroupConvoParser(this))
        dms.forEachArr(PeerConvoParser(this))

        // Pinned entries sort first, then newer entries. Convos with equal lastTs keep their
        // received order, because sortWith is stable.
        convos.sortWith(compareByDescending<Convo> { it.pinned }.thenByDescending { it.lastTs })
        // The shown rows stay in place while the unread counts load; the new rows replace them
        // together with the new adapter.
        val fresh = convos.toList()
        convos.clear(); convos.addAll(shown)
        var totalUnread = 0
        // The unread count is fetched per conversation, one after another. A failed or non-numeric
        // reply adds 0.
        fresh.forEach { c ->
            val n = runCatching { ImApi.unread(token, c.id, c.type).toInt() }.getOrNull() ?: 0
            totalUnread += n
        }
        runOnUiThread {
            convos.clear(); convos.addAll(fresh)
            // The title shows the total in full-width parentheses only when it is above zero.
            tvTeaTitle.text = "茶馆" + if (totalUnread > 0) "（$totalUnread）" else ""
            convosRv.adapter = convAdapter()
        }
    }

    /**
     * Flips the pinned state of a channel, persists it, and reloads the list so the order is
     * rebuilt.
     */
    fun togglePin(channelId: String) {
        if (channelId in pinnedChannels) pinnedChannels.remove(channelId)
        else pinnedChannels.add(channelId)
        savePinned()
        scope.launch { loadChannels() }
    }

    private fun savePinned() {
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
            .edit()
            .putStringSet("pinned_channels", pinnedChannels)
            .apply()
    }

    /**
     * A new adapter is built on each reload, and it reads the activity's current convos.
     */
    private fun convAdapter() = ConvoAdapter(this)

    /**
     * Loads public posts. The five most liked become the hot list, and the full array feeds the
     * card list below.
     */
    internal suspend fun loadDiscover() {
        val res = runCatching { ImApi.teaPosts(token, "public") }.getOrNull() ?: return
        val arr = res.optJSONObject("data")?.optJSONArray("posts") ?: org.json.JSONArray()
        val posts = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // Missing likes count as 0. sortedByDescending is stable, so posts with equal likes keep
        // the server order.
        val hot = posts.sortedByDescending { it.optInt("likes", 0) }.take(5)
        runOnUiThread { renderDiscover(hot, arr) }
    }

    private fun renderDiscover(hot: List<JSONObject>, arr: org.json.JSONArray) {
        val hotList = findViewById<LinearLayout>(R.id.discoverHotList)
        // Old rows are removed first, so repeated visits to the discover page do not stack
        // duplicate entries.
        hotList.removeAllViews()
        if (hot.isEmpty()) {
            hotList.addView(TextView(this).apply {
                text = "暂无热点"; textSize = 13f; setTextColor(0xFF9CA3AF.toInt())
                setPadding(0, dp(4), 0, 0)
            })
        } else {
            hot.forEachIndexed { i, p ->
                hotList.addView(TextView(this).apply {
                    // Rows are numbered from 1. Newlines are flattened to spaces so the
                    // 36-character preview fits one line.
                    text = "${i + 1}. ${p.optString("content").replace('\n', ' ').take(36)}  🔥${p.optInt("likes", 0)}"
                    textSize = 14f; setTextColor(0xFF8B5E3C.toInt())
                    setPadding(0, dp(7), 0, dp(2)); maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    isClickable = true; setOnClickListener { openPostDetail(p) }
                })
            }
        }
        renderDiscoverFeed(arr)
    }

    /**
     * Rebuilds the feed from scratch. An empty array shows a hint to post instead.
     */
    private fun renderDiscoverFeed(arr: org.json.JSONArray) {
        val feed = findViewById<LinearLayout>(R.id.discoverFeed)
        feed.removeAllViews()
        if (arr.length() == 0) {
            feed.addView(TextView(this).apply {
                text = "还没有动态，点右上角发帖"; textSize = 13f
                setTextColor(0xFF9CA3AF.toInt())
                gravity = android.view.Gravity.CENTER; setPadding(0, 40, 0, 40)
            }); return
        }
        // Each card is built inside runCatching. An entry that is not an object gives null, which
        // fails the non-null parameter and is skipped along with any other card error.
        repeat(arr.length()) { i ->
            runCatching { feed.addView(discoverCard(arr.optJSONObject(i))) }
        }
    }

    /**
     * Builds one post card: a header with avatar, name and time, up to three lines of text, up to
     * three thumbnails and a counter line. Tapping the text or a thumbnail opens the post.
     */
    private fun discoverCard(p: JSONObject): View {
        val name = p.optString("nickname").ifBlank { "茶友" }
        val avatar = p.optString("avatar")
        val content = p.optString("content")
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card_white)
            setPadding(dp(12), dp(12), dp(12), dp(10))
            // With a density of 2.0, dp(4) gives 8 px of vertical margin between cards.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, dp(4), 0, dp(4)) }
        }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val av = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(38), dp(38))
            setBackgroundResource(R.drawable.bg_avatar)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // The avatar image is loaded only when a URL is present; otherwise the bg_avatar
        // background shows.
        if (avatar.isNotBlank()) runCatching {
            coil.Coil.imageLoader(av.context).enqueue(
                coil.request.ImageRequest.Builder(av.context).data(avatar).target(av)
                    .transformations(coil.transform.CircleCropTransformation()).build()
            )
        }
        val meta = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, 0, 0)
        }
        meta.addView(TextView(this).apply {
            text = name; textSize = 14f; setTextColor(0xFF1F2937.toInt())
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        meta.addView(TextView(this).apply {
            // fmtTs returns an empty string for a missing or zero created_at.
            text = fmtTs(p.optLong("created_at")); textSize = 11f
            setTextColor(0xFF9CA3AF.toInt())
        })
        header.addView(av); header.addView(meta)
        wrap.addView(header)
        wrap.addView(TextView(this).apply {
            text = content; textSize = 14f; setTextColor(0xFF1F2937.toInt())
            setPadding(0, dp(8), 0, 0); maxLines = 3; ellipsize = android.text.TextUtils.TruncateAt.END
            setOnClickListener { openPostDetail(p) }
        })
        val imgs = p.optJSONArray("images")
        if (imgs != null && imgs.length() > 0) {
            val grid = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, 0)
            }
            // At most three images are shown even when a post has more. Relative paths are made
            // absolute by absUrl.
            repeat(kotlin.math.min(3, imgs.length())) { i ->
                val iv = ImageView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(96), dp(96)).apply { setPadding(0, 0, dp(6), 0) }
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                runCatching {
                    val url = absUrl(imgs.optString(i))
                    coil.Coil.imageLoader(iv.context).enqueue(
                        coil.request.ImageRequest.Builder(iv.context).data(url).target(iv)
                            .error(android.R.color.darker_gray).build()
                    )
                }
                iv.setOnClickListener { openPostDetail(p) }
                grid.addView(iv)
            }
            wrap.addView(grid)
        }
        // Missing counters show as 0.
        wrap.addView(TextView(this).apply {
            text = "👍 ${p.optInt("likes", 0)}   💬 ${p.optInt("comments", 0)}   💎 ${p.optInt("tips", 0)}"
            textSize = 12f; setTextColor(0xFF9CA3AF.toInt()); setPadding(0, dp(6), 0, 0)
        })
        return wrap
    }

    /**
     * Hands the whole post to the community screen as a JSON string in the postJson extra.
     */
    private fun openPostDetail(p: JSONObject) {
        val i = Intent(this, MCommunityActivity::class.java)
        runCatching { i.putExtra("postJson", p.toString()) }
        startActivity(i)
    }

    /**
     * Creates a group from a required name and an optional description. The list is reloaded only
     * when the server reports success.
     */
    private fun showCreateGroupDialog() {
        val nameInput = EditText(this).apply { hint = "群名称（30 字内）" }
        val descInput = EditText(this).apply { hint = "群介绍（选填）" }
        val ll = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameInput); addView(descInput)
        }
        AlertDialog.Builder(this)
            .setTitle("发起群聊")
            .setView(ll)
            .setPositiveButton("创建") { _, _ ->
                val name = nameInput.text.toString().trim()
                if (name.isBlank()) { toast("群名称必填"); return@setPositiveButton }
                scope.launch {
                    val r = runCatching {
                        ImApi.createGroup(token, name, descInput.text.toString().trim())
                    }.getOrNull()
                    // A null reply (request failed) and a reply without success both take the
                    // failure branch. The server message is shown when present.
                    if (r?.optBoolean("success") == true) {
                        toast("群聊已创建")
                        loadChannels()
                    } else toast(r?.optString("message")?.takeIf { it.isNotEmpty() } ?: "创建失败")
                }
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Finds conversations by their displayed name and opens the chosen one.
     */
    private fun showSearchDialog() {
        val keyInput = EditText(this).apply { hint = "搜索群聊 / 好友" }
        AlertDialog.Builder(this).setTitle("搜索会话").setView(keyInput)
            .setPositiveButton("搜索") { _, _ ->
                val keyword = keyInput.text.toString().trim()
                // The match is a case-insensitive substring test on the display name. An empty
                // keyword matches every conversation.
                val matches = convos.filter { it.name.lowercase().contains(keyword.lowercase()) }
                // No match shows a toast, one match opens directly, and several open a picker.
                if (matches.isEmpty()) toast("未找到「$keyword」")
                else if (matches.size == 1) openChatActivity(matches[0].id, matches[0].type, matches[0].name, matches[0].peerUid)
                else AlertDialog.Builder(this).setTitle("选择会话")
                    .setItems(matches.map { it.name }.toTypedArray()) { _, idx ->
                        openChatActivity(matches[idx].id, matches[idx].type, matches[idx].name, matches[idx].peerUid)
                    }.setNegativeButton("取消", null).show()
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Shows a picker dialog with an empty list; openChatActivity falls back to it when the channel
     * id is blank.
     */
    private fun showUserDialog() {
        val rv = RecyclerView(this)
        rv.layoutManager = LinearLayoutManager(this)
        val dialog = AlertDialog.Builder(this)
            .setTitle("选择用户")
            .setView(rv)
            .setNegativeButton("取消", null)
            .create()
        scope.launch {
            dialog.show()
        }
    }

    /**
     * Sends an amount to another account after checking that both fields are filled.
     */
    private fun tokenTransferDialog() {
        val toInput = EditText(this).apply { hint = "对方账号/UID" }
        val amtInput = EditText(this).apply { hint = "工分数量"; inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL }
        val ll = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, 0)
            addView(toInput); addView(amtInput)
        }
        AlertDialog.Builder(this).setTitle("工分转账").setView(ll)
            .setPositiveButton("转账") { _, _ ->
                val to = toInput.text.toString().trim()
                // Non-numeric input parses to 0.0, and the amount must be above zero.
                val amt = amtInput.text.toString().toDoubleOrNull() ?: 0.0
                if (to.isBlank() || amt <= 0) { toast("请填写对方账号和数量"); return@setPositiveButton }
                scope.launch {
                    val r = runCatching { ImApi.teaTransfer(token, to, "gongfen", amt, "工分转账") }.getOrNull()
                    if (r?.optBoolean("success") == true) toast("转账已提交，工分 -${amt}")
                    else toast(r?.optString("message")?.takeIf { it.isNotEmpty() } ?: "转账失败")
                }
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Collects six text fields for a city agent application and submits them as one JSON body.
     */
    private fun agentApplyDialog() {
        val nameInput = EditText(this).apply { hint = "公司名称"; inputType = android.text.InputType.TYPE_CLASS_TEXT; setPadding(dp(10), dp(6), dp(10), dp(6)) }
        val locInput = EditText(this).apply { hint = "公司所在城市"; inputType = android.text.InputType.TYPE_CLASS_TEXT; setPadding(dp(10), dp(6), dp(10), dp(6)) }
        val scaleInput = EditText(this).apply { hint = "公司规模"; inputType = android.text.InputType.TYPE_CLASS_TEXT; setPadding(dp(10), dp(6), dp(10), dp(6)) }
        val cityInput = EditText(this).apply { hint = "想申请的城市"; inputType = android.text.InputType.TYPE_CLASS_TEXT; setPadding(dp(10), dp(6), dp(10), dp(6)) }
        val contactInput = EditText(this).apply { hint = "联系人"; inputType = android.text.InputType.TYPE_CLASS_TEXT; setPadding(dp(10), dp(6), dp(10), dp(6)) }
        val phoneInput = EditText(this).apply { hint = "联系电话"; inputType = android.text.InputType.TYPE_CLASS_PHONE; setPadding(dp(10), dp(6), dp(10), dp(6)) }
        val ll = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, 0)
            addView(nameInput); addView(locInput); addView(scaleInput)
            addView(cityInput); addView(contactInput); addView(phoneInput)
        }
        AlertDialog.Builder(this).setTitle("申请城市代理").setView(ll)
            .setPositiveButton("提交申请") { _, _ ->
                val body = JSONObject().apply {
                    put("companyName", nameInput.text.toString().trim())
                    put("companyLocation", locInput.text.toString().trim())
                    put("companyScale", scaleInput.text.toString().trim())
                    put("cityName", cityInput.text.toString().trim())
                    put("contactName", contactInput.text.toString().trim())
                    put("contactPhone", phoneInput.text.toString().trim())
                }
                // Only the company name and the target city are required; the other fields may be
                // sent empty.
                if (body.optString("companyName").isBlank() || body.optString("cityName").isBlank()) {
                    toast("公司名和申请城市必填"); return@setPositiveButton
                }
                scope.launch {
                    val r = runCatching { ImApi.agentApplyObj(token, body) }.getOrNull()
                    if (r?.optBoolean("success") == true) toast("代理申请已提交，等待审核")
                    else toast(r?.optString("message")?.takeIf { it.isNotEmpty() } ?: "申请失败")
                }
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Shows the crash log saved in the app's files directory. A missing or unreadable file shows a
     * placeholder text instead.
     */
    private fun showCrashLog() {
        // The dialog shows only the first 2000 characters, but the copy button copies the full
        // log.
        val log = runCatching { java.io.File(filesDir, "crash.log").readText() }.getOrDefault("(无崩溃日志)")
        AlertDialog.Builder(this)
            .setTitle("崩溃日志").setMessage(log.take(2000))
            .setPositiveButton("复制") { _, _ ->
                runCatching {
                    val cm = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("crash", log))
                    toast("已复制崩溃日志")
                }
            }
            .setNegativeButton("关闭", null).show()
    }

    /**
     * Opens a chat with the channel id, type, name and peer uid as extras. A blank id opens the
     * user picker instead.
     */
    fun openChatActivity(channelId: String, type: Int, name: String, peerUid: String) {
        if (channelId.isBlank()) { showUserDialog(); return }
        startActivity(Intent(this, MessageActivity::class.java)
            .putExtra("channelId", channelId)
            .putExtra("channelType", type)
            .putExtra("channelName", name)
            .putExtra("peerUid", peerUid))
    }

    /**
     * Offers an update only when the reply has a latestVersion, hasUpdate is true, and
     * latestVersion is newer than the installed versionName.
     */
    internal suspend fun checkAppUpdate() {
        val res = runCatching { ImApi.versionCheck() }.getOrNull() ?: return
        val d = res.optJSONObject("data") ?: return
        val latest = d.optString("latestVersion").ifBlank { return }
        val apkUrl = d.optString("apkUrl")
        val has = d.optBoolean("hasUpdate", false)
        if (!has) return
        // A missing versionName is treated as 1.0.0.
        val cur = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "1.0.0"
        if (!versionGT(latest, cur)) return
        runOnUiThread {
            AlertDialog.Builder(this)
                .setMessage("发现新版本 $latest，是否立即下载并安装？")
                .setPositiveButton("下载并安装") { _, _ -> downloadAndInstallApk(latest, apkUrl) }
                .setNegativeButton("稍后再说", null)
                .show()
        }
    }

    /**
     * Returns true only when a is strictly newer than b. Segments are compared numerically, and
     * the shorter list is padded with zeros.
     */
    private fun versionGT(a: String, b: String): Boolean {
        // Drops pre-release and build suffixes, then skips segments that are not numbers:
        // "1.3.0-beta" gives [1, 3, 0].
        fun segs(v: String) = v.trim().substringBefore('-').substringBefore('+').split('.').mapNotNull { it.toIntOrNull() }
        val pa = segs(a); val pb = segs(b)
        // "1.2.10" vs "1.2.9" returns true at the third segment, since 10 > 9. "2.0" vs "2.0.0"
        // finds no difference and returns false.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /**
     * Downloads the APK on the IO dispatcher and checks its package name and signers. Only then
     * does it hand the file to the system installer. Any failure ends in a toast with the error
     * message.
     */
    private fun downloadAndInstallApk(version: String, url: String) {
        toast("正在下载新版本...")
        scope.launch(Dispatchers.IO) {
            try {
                // Each version gets its own file under updates in the app's external files
                // directory. The parent directory is created if needed.
                val target = java.io.File(getExternalFilesDir(null), "updates/app_${version}.apk")
                target.parentFile?.mkdirs()
                okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build())
                    .execute().use { resp ->
                        if (!resp.isSuccessful) throw Exception("下载失败 ${resp.code}")
                        // A non-2xx reply throws before anything is written, so the error message
                        // carries the HTTP code.
                        target.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
                    }
                // A file whose package or signers differ from the installed app is deleted and
                // never handed to the installer.
                if (!isOwnSignedUpdate(target)) {
                    target.delete()
                    throw Exception("安装包校验失败")
                }
                // The URI is built and the installer started on the Main dispatcher. The authority
                // must match a FileProvider declared as packageName.fileprovider.
                withContext(Dispatchers.Main) {
                    val uri = androidx.core.content.FileProvider.getUriForFile(
                        this@HomeActivity, "$packageName.fileprovider", target)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(intent)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { toast("更新下载失败：${e.message}") }
            }
        }
    }

    /**
     * Compares the signing certificates of the downloaded archive with those of the installed app.
     * From Android P on it uses signingInfo, and before that the signatures array.
     */
    @Suppress("DEPRECATION")
    private fun isOwnSignedUpdate(apk: java.io.File): Boolean {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
        else android.content.pm.PackageManager.GET_SIGNATURES
        fun certs(p: android.content.pm.PackageInfo): Set<String> =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.signingInfo?.apkContentsSigners else p.signatures)
                ?.map { it.toCharsString() }?.toSet().orEmpty()
        // An archive that cannot be parsed, or that names another package, is rejected.
        val archive = packageManager.getPackageArchiveInfo(apk.path, flags) ?: return false
        if (archive.packageName != packageName) return false
        val archiveCerts = certs(archive)
        // An archive with no signers is rejected. Otherwise the two certificate sets must be
        // equal.
        return archiveCerts.isNotEmpty() && archiveCerts == certs(packageManager.getPackageInfo(packageName, flags))
    }

    /**
     * Reloads conversations every time the screen returns, so new messages and pin changes show
     * up.
     */
    override fun onResume() {
        super.onResume()
        scope.launch { loadChannels() }
    }

    /**
     * Cancelling the scope stops every loader and pending update download started by this
     * activity.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(12) = 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Blank strings and values starting with http pass through unchanged. Anything else is treated
     * as a path and joined to a fixed media host.
     */
    private fun absUrl(u: String) = if (u.isNotBlank() && !u.startsWith("http")) "https://media.example$u" else u
    /**
     * Returns empty for zero or negative values. Values above 10,000,000,000 are taken as
     * milliseconds and divided by 1000, so 13-digit and 10-digit stamps print the same.
     */
    private fun fmtTs(ts: Long) = if (ts <= 0) "" else {
        val sec = if (ts > 10_000_000_000L) ts / 1000 else ts
        java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault())
            .format(java.util.Date(sec * 1000))
    }

    /**
     * Calls fn for each element that is a JSON object and skips the rest, so mixed arrays do not
     * throw.
     */
    private fun org.json.JSONArray.forEachArr(fn: (JSONObject) -> Unit) {
        for (i in 0 until length()) optJSONObject(i)?.let(fn)
    }

    /**
     * Encodes a profile link for the uid as a QR code and shows it in a dialog. An encoding
     * failure shows a toast.
     */
    private fun generateQrCode(uid: String) {
        val content = "tea://profile?uid=$uid"
        try {
            val writer = com.google.zxing.qrcode.QRCodeWriter()
            // The matrix is requested at 600 by 600, and the bitmap takes whatever size the
            // encoder returns.
            val bitMatrix = writer.encode(content, com.google.zxing.BarcodeFormat.QR_CODE, 600, 600)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // Each module is set to black or white one pixel at a time. RGB_565 is enough for two
            // colours.
            val bmp = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            }
            val imgview = ImageView(this).apply {
                setImageBitmap(bmp)
                setPadding(40, 40, 40, 40)
            }
            val tv = TextView(this).apply {
                text = "扫描二维码关注我"
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(0, 20, 0, 0)
            }
            val ll = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(imgview)
                addView(tv)
            }
            AlertDialog.Builder(this)
                .setTitle("我的名片")
                .setView(ll)
                .setPositiveButton("关闭", null)
                .show()
        } catch (e: Exception) {
            Toast.makeText(this, "生成二维码失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Needs the uid that loadMineAssets saves. Until the first profile load succeeds, it asks the
     * user to retry.
     */
    private fun showMyProfileQr() {
        val myUid = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("uid", "")
        if (!myUid.isNullOrEmpty()) {
            generateQrCode(myUid)
        } else {
            Toast.makeText(this, "正在同步用户信息，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }
}
