/*
 * Robolectric tests for HomeActivity and its conversation, city, discover and mine tabs. They also
 * cover the update check, the avatar outbox sender and the announcement screens reached from home.
 * setUp starts and resets Backend, grants the notification permission, seeds preferences with a
 * token, a user name and a uid, and registers two conversations: a group with 2 unread and a DM
 * with 3, which the title totals as 茶馆（5）. Helpers flatten view trees, find dialog views and items
 * by text, and force RecyclerView layout so rows exist. waitUntil and looper idling let background
 * replies land before assertions, and tabs are switched through the bottom navigation's
 * selectedItemId.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A string shaped like a token. Every authorized request is expected to carry it after Bearer.
     */
    private val token = "eyJ" + "h".repeat(40)
    /**
     * The getter fetches the preferences again on every use, so a read always reflects what the
     * activity has written since.
     */
    private val prefs get() = app.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Clears anything left over, then seeds the keys the screen reads at start.
        // noTokenGoesToLogin clears all of them to take the login path.
        prefs.edit().clear().putString("***", token).putString("auth_user", "me").putString("uid", "u_me").commit()
        // The group g1 has type 3 and lastTs 1000. The DM has type 4, lastTs 2000 and a peerUid,
        // and the tests expect the DM to be listed first because it is newer.
        Backend.on("GET", "/api/im/channels", JSONObject().put("success", true).put("data", JSONObject()
            .put("groups", JSONArray().put(JSONObject().put("id", "g1").put("type", 3).put("name", "Tea Club").put("lastMsg", "hi all").put("lastTs", 1000)))
            .put("dms", JSONArray().put(JSONObject().put("id", "dm_u_me_u_bob").put("type", 4).put("name", "Bob").put("peerUid", "u_bob").put("lastMsg", "yo").put("lastTs", 2000)))).toString())
        // The unread counts 2 and 3 add up to the 5 in the title that loaded waits for.
        Backend.on("GET", "/api/im/channels/g1/unread", """{"success":true,"data":{"unread":2}}""")
        Backend.on("GET", "/api/im/channels/dm_u_me_u_bob/unread", """{"success":true,"data":{"unread":3}}""")
    }

    private fun open(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Matches the method and the encoded path only, so requests that differ in their query are
     * counted together. The tests use it to see whether the channel list was fetched again.
     */
    private fun count(method: String, path: String) = Backend.requests().count { it.method == method && it.requestUrl?.encodedPath == path }

    /**
     * Robolectric runs no layout pass on its own, and RecyclerView only creates child views during
     * layout. So a fixed 480 by 2000 measure and layout is forced, which leaves room for both rows
     * here. Only attached children are returned.
     */
    private fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.convosRv)
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun names(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.tvConvoName).text.toString() }

    /**
     * Pre-order walk: the root first, then each child's subtree from left to right. It lets tests
     * search by type or text anywhere below a view.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Defaults to the latest dialog and walks from its window's decor view, so both the buttons
     * and the custom content are included.
     */
    private fun dialogViews(d: Dialog = ShadowAlertDialog.getLatestDialog()) = views(d.window!!.decorView)

    /**
     * Clicks the first TextView whose text matches exactly, and throws NoSuchElementException if
     * none does.
     */
    private fun clickText(root: View, text: String) = views(root).first { it is TextView && it.text.toString() == text }.performClick()

    /**
     * The main looper is idled after the click so that work the button posted runs before the test
     * goes on.
     */
    private fun positive(d: AlertDialog) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The title shows the total unread in parentheses, so this waits until both unread replies
     * have been applied.
     */
    private fun loaded(a: HomeActivity) = waitUntil { a.findViewById<TextView>(R.id.teaTitle).text.toString() == "茶馆（5）" }

    @Test
    fun noTokenGoesToLogin() {
        prefs.edit().clear().commit()
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With no token, the home screen starts LoginActivity and finishes itself.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun conversationsListedWithUnreadTotalAndTapOpensChat() {
        val a = open()
        loaded(a)
        // The DM comes first because its lastTs 2000 is newer than the group's 1000.
        assertEquals(listOf("Bob", "Tea Club"), names(a))
        assertEquals("yo", rows(a)[0].findViewById<TextView>(R.id.tvConvoPreview).text.toString())
        assertEquals("Bearer $token", Backend.take("GET", "/api/im/channels/g1/unread")!!.getHeader("Authorization"))
        // The group's channel type 3 is sent as the channelType query parameter with the unread
        // request.
        assertEquals("3", Backend.take("GET", "/api/im/channels/g1/unread")!!.requestUrl!!.queryParameter("channelType"))
        rows(a)[0].performClick()
        // Tapping a row passes the channel id, type and name, and for a DM the peer uid, to
        // MessageActivity.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, i.component?.className)
        assertEquals("dm_u_me_u_bob", i.getStringExtra("channelId"))
        assertEquals(4, i.getIntExtra("channelType", 0))
        assertEquals("Bob", i.getStringExtra("channelName"))
        assertEquals("u_bob", i.getStringExtra("peerUid"))
    }

    @Test
    fun longPressPinsAndPinnedRowSortsFirst() {
        val a = open()
        loaded(a)
        // A count of channel-list fetches taken before pinning, so the wait below can see the
        // reload that pinning triggers.
        val before = count("GET", "/api/im/channels")
        // Row 1 is the group, which is second by lastTs. Pinning it must move it to the top and
        // add the pin mark to its name.
        rows(a)[1].performLongClick()
        positive(ShadowAlertDialog.getLatestAlertDialog())
        waitUntil { count("GET", "/api/im/channels") > before && names(a).first() == "📌 Tea Club" }
        // Pins are stored as a string set of channel ids.
        assertEquals(setOf("g1"), prefs.getStringSet("pinned_channels", null))
        assertEquals("Bob", names(a)[1])
    }

    @Test
    fun searchFindsConversationByName() {
        val a = open()
        loaded(a)
        a.findViewById<View>(R.id.btnMsgSearch).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The lowercase query "tea" finds the group named with a capital T, so search is expected
        // to ignore case. A match opens that chat directly.
        dialogViews(d).filterIsInstance<EditText>().single().setText("tea")
        positive(d)
        val i = shadowOf(a).nextStartedActivity
        assertEquals("g1", i.getStringExtra("channelId"))
        assertEquals(3, i.getIntExtra("channelType", 0))
        a.findViewById<View>(R.id.btnMsgSearch).performClick()
        val d2 = ShadowAlertDialog.getLatestAlertDialog()
        dialogViews(d2).filterIsInstance<EditText>().single().setText("zzz")
        positive(d2)
        // When nothing matches, a toast quotes the query and no screen opens.
        assertEquals("未找到「zzz」", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun plusPanelOpensScannerAndWallet() {
        val a = open()
        val panel = a.findViewById<View>(R.id.msgAddPanel)
        a.findViewById<View>(R.id.btnMsgAdd).performClick()
        // The add button shows the panel, and choosing any entry hides it again before the next
        // screen starts.
        assertEquals(View.VISIBLE, panel.visibility)
        a.findViewById<View>(R.id.panScan).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(MScanActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.findViewById<View>(R.id.btnMsgAdd).performClick()
        a.findViewById<View>(R.id.panPay).performClick()
        assertEquals(MWalletActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun createGroupSendsNameAndReloadsList() {
        Backend.on("POST", "/api/im/groups", """{"success":true,"data":{"id":"g2"}}""")
        val a = open()
        loaded(a)
        val before = count("GET", "/api/im/channels")
        a.findViewById<View>(R.id.btnMsgAdd).performClick()
        a.findViewById<View>(R.id.panGroup).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's first two EditTexts are the name and the intro, in that order. The
        // destructuring throws if there are fewer than two.
        val (name, intro) = dialogViews(d).filterIsInstance<EditText>()
        name.setText(" Oolong "); intro.setText("tea talk")
        positive(d)
        waitUntil { count("GET", "/api/im/channels") > before }
        val req = Backend.take("POST", "/api/im/groups")!!
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        val body = JSONObject(req.body.readUtf8())
        // The spaces around the typed name are trimmed before it is sent.
        assertEquals("Oolong", body.getString("name"))
        assertEquals("tea talk", body.getString("intro"))
        assertEquals("群聊已创建", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cityCirclesOpenTheirScreens() {
        val a = open()
        a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_city
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pageCity).visibility)
        // Each button must start exactly its mapped screen. The farm button's id comes from the
        // app's R, not the test R.
        mapOf(
            R.id.btnCircleCity to MCityListActivity::class.java, R.id.btnCircleClan to MClanActivity::class.java,
            R.id.btnCircleMeeting to MeetingActivity::class.java, R.id.btnCircleHotspot to MHotActivity::class.java,
            R.id.btnCircleMusic to com.beldelin.tea.mobile.music.MusicActivity::class.java,
            com.beldelin.tea.mobile.R.id.btnCircleFarm to com.beldelin.tea.mobile.farm.FarmActivity::class.java,
            R.id.btnCircleAdVideo to AdCreateActivity::class.java,
        ).forEach { (id, cls) ->
            a.findViewById<View>(id).performClick()
            assertEquals(cls.name, shadowOf(a).nextStartedActivity.component?.className)
        }
    }

    /**
     * Likes 7, 1, 9, 3, 5 and 2 for p1 to p6. Sorted by likes, the hot list keeps the top five:
     * post 3 (9), post 1 (7), post 5 (5), post 4 (3) and post 6 (2), so post 2 with 1 drops out.
     * JUnit makes a new test instance for each method, so the edit in the equal-posts test does
     * not carry over.
     */
    private val posts = JSONArray(listOf(7, 1, 9, 3, 5, 2).mapIndexed { i, n ->
        JSONObject().put("id", "p${i + 1}").put("uid", "u${i + 1}").put("nickname", "N${i + 1}").put("content", "post ${i + 1}")
            .put("likes", n).put("likedUids", JSONArray())
    })

    /**
     * Registers the feed reply, switches to the discover tab and waits until all six cards are in
     * the feed.
     */
    private fun discover(): HomeActivity {
        Backend.on("GET", "/api/tea/posts", JSONObject().put("success", true).put("data", JSONObject().put("posts", posts)).toString())
        val a = open()
        a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_discover
        waitUntil { a.findViewById<LinearLayout>(R.id.discoverFeed).childCount == 6 }
        return a
    }

    /**
     * Returns the card whose second child's text equals content. Only the first match is returned,
     * so cards with equal text cannot be told apart this way.
     */
    private fun card(a: Activity, content: String) = a.findViewById<LinearLayout>(R.id.discoverFeed).let { f ->
        (0 until f.childCount).map { f.getChildAt(it) as LinearLayout }.first { (it.getChildAt(1) as TextView).text == content }
    }

    /** Lets DiscoverFeedActions's poll run until every card carries its like button. */
    private fun likeButtons(a: Activity): List<View> {
        // The deadline uses wall-clock time, while each pass moves the main looper 800 ms forward
        // in virtual time so the decorating poll can fire.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
            val icons = views(a.findViewById(R.id.discoverFeed)).filterIsInstance<com.beldelin.tea.mobile.tea.DiscoverFeedActions.IconView>()
            // The like button is the IconView's parent, which also holds the count text.
            if (icons.size == 6) return icons.map { it.parent as View }
            check(System.currentTimeMillis() < end) { "cards not decorated" }
            // A short real sleep gives background threads time to deliver their replies between
            // passes.
            Thread.sleep(20)
        }
    }

    @Test
    fun discoverShowsHotListAndFeedOpensPostsAndComposer() {
        val a = discover()
        val hot = a.findViewById<LinearLayout>(R.id.discoverHotList)
        assertEquals(5, hot.childCount)
        // Following the ranking worked out at posts: first post 3 with 9, and fifth post 6 with 2.
        assertEquals("1. post 3  🔥9", (hot.getChildAt(0) as TextView).text.toString())
        assertEquals("5. post 6  🔥2", (hot.getChildAt(4) as TextView).text.toString())
        assertEquals("Bearer $token", Backend.take("GET", "/api/tea/posts")!!.getHeader("Authorization"))
        // Child 1 of a card is its content text. Tapping it opens MCommunityActivity with the
        // post's JSON in postJson.
        card(a, "post 1").getChildAt(1).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MCommunityActivity::class.java.name, i.component?.className)
        assertEquals("p1", JSONObject(i.getStringExtra("postJson")!!).getString("id"))
        a.findViewById<View>(R.id.btnDiscoverPost).performClick()
        assertEquals(MCommunityActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun likeOnTheSecondOfTwoEqualPostsSendsItsOwnId() {
        // Gives p2 the same content as p1, so card() cannot tell them apart. The like on button 1
        // must still send p2, which shows that each button takes its id from its own post and not
        // from the text.
        posts.getJSONObject(1).put("content", "post 1")
        val a = discover()
        Backend.on("POST", "/api/tea/posts/like", """{"success":true,"data":{"liked":true,"likes":2}}""")
        likeButtons(a)[1].performClick()
        waitUntil { Backend.requests().any { it.requestUrl?.encodedPath == "/api/tea/posts/like" } }
        assertEquals("p2", JSONObject(Backend.take("POST", "/api/tea/posts/like")!!.body.readUtf8()).getString("postId"))
    }

    @Test
    fun likeUnlikeAndFailedLikeRollsBack() {
        val a = discover()
        likeButtons(a)
        val c = card(a, "post 1")
        val btn = views(c).first { it is com.beldelin.tea.mobile.tea.DiscoverFeedActions.IconView }.parent as LinearLayout
        val icon = btn.getChildAt(0) as com.beldelin.tea.mobile.tea.DiscoverFeedActions.IconView
        val count = btn.getChildAt(1) as TextView
        // Counts every like request made so far, including ones already consumed with take.
        fun likes() = Backend.requests().count { it.requestUrl?.encodedPath == "/api/tea/posts/like" }

        // Shown at once, then the server's count wins over the local one.
        Backend.on("POST", "/api/tea/posts/like", """{"success":true,"data":{"liked":true,"likes":9}}""")
        btn.performClick()
        // Post 1 has 7 likes. The count reads 8 right after the tap, before any reply arrives.
        assertEquals("8", count.text.toString())
        waitUntil { count.text.toString() == "9" }
        val req = Backend.take("POST", "/api/tea/posts/like")!!
        assertEquals("p1", JSONObject(req.body.readUtf8()).getString("postId"))
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        assertTrue(icon.active)
        // A liker line for the current user (❤ 我) appears while the post is liked.
        assertTrue(views(c).any { it is TextView && it.text.toString() == "❤ 我" })

        Backend.on("POST", "/api/tea/posts/like", """{"success":true,"data":{"liked":false,"likes":7}}""")
        btn.performClick()
        // The unlike reply's count 7 replaces the local value, and the icon turns inactive.
        waitUntil { count.text.toString() == "7" }
        assertTrue(!icon.active)

        Backend.on("POST", "/api/tea/posts/like", """{"success":false,"error":"busy"}""", 500)
        btn.performClick()
        // Even the failing request shows 8 at once. After the 500 reply the count rolls back to 7,
        // and the toast carries the server's error text.
        assertEquals("8", count.text.toString())
        waitUntil { ShadowToast.getTextOfLatestToast() == "点赞失败：busy" }
        assertEquals("7", count.text.toString())
        // Three taps made three requests, so a failure is not retried.
        assertEquals(3, likes())
        assertTrue(!icon.active)
        assertTrue(views(c).none { it is TextView && it.text.toString().startsWith("❤") })
    }

    @Test
    fun shareCopiesLinkAndForwardsToAChat() {
        Backend.on("POST", "/api/im/messages/send", """{"success":true}""")
        val a = discover()
        likeButtons(a)
        val c = card(a, "post 1")
        clickText(c, "↗ 分享")
        // Copy link puts a link built from the post id on the clipboard.
        clickText(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "复制链接")
        val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        assertEquals("https://server.example/post/p1", cm.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制链接", ShadowToast.getTextOfLatestToast())

        clickText(c, "↗ 分享")
        clickText(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "转发给好友")
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The forward picker loads conversations asynchronously, so the test waits for the DM to
        // appear.
        waitUntil { dialogViews(picker).any { it is TextView && it.text.toString() == "Bob" } }
        val search = dialogViews(picker).filterIsInstance<EditText>().single()
        // "zz" matches no conversation, so the picker shows its empty label. The later "BO"
        // matches the DM's name, ignoring case.
        search.setText("zz")
        assertTrue(dialogViews(picker).any { it is TextView && it.text.toString() == "没有找到会话" })
        search.setText("BO")
        clickText(picker.window!!.decorView, "Bob")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已转发给 Bob" }
        val body = JSONObject(Backend.take("POST", "/api/im/messages/send")!!.body.readUtf8())
        assertEquals("dm_u_me_u_bob", body.getString("channelId"))
        assertEquals(4, body.getInt("channelType"))
        // The forwarded message is the post content, a newline and the post link, sent to the
        // picked DM's channel id and type.
        assertEquals("post 1\nhttps://server.example/post/p1", body.getString("content"))
    }

    @Test
    fun announcementCardShowsTopTitlesAndOpensCentreAndArticle() {
        // Three top titles, of which the card is expected to show only two.
        Backend.on("GET", "/api/tea/articles/top", """{"success":true,"data":[{"id":1,"title":"Welcome"},{"id":2,"title":"Guide"},{"id":3,"title":"Third"}]}""")
        val a = open()
        // Moves the main looper forward by 300 ms so that posted work runs before the card is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The card is found by its view tag inside the content frame.
        val card = a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<LinearLayout>(2131727105)
        // Only the first two titles appear, after a pin mark and joined by a full-width space.
        waitUntil { (card.getChildAt(1) as TextView).text.toString() == "📌 Welcome　Guide" }
        val page = card.parent as ViewGroup
        // The card must sit directly before the section that contains the community hotspot
        // heading (社区热点).
        assertTrue((page.getChildAt(page.indexOfChild(card) + 1) as ViewGroup).let { views(it) }.any { it is TextView && it.text.contains("社区热点") })
        card.performClick()
        val centre = shadowOf(a).nextStartedActivity
        assertEquals(com.beldelin.tea.mobile.tea.AnnouncementActivity::class.java.name, centre.component?.className)

        Backend.on("GET", "/api/tea/articles", """{"success":true,"data":[{"id":7,"title":"Rules","summary":"Read me","createdAt":0}]}""")
        // The announcement centre is started with the intent the card fired, so any extras carry
        // over.
        val c = Robolectric.buildActivity(com.beldelin.tea.mobile.tea.AnnouncementActivity::class.java, centre).setup().get()
        waitUntil { views(c.window.decorView).any { it is TextView && it.text.toString() == "Rules" } }
        assertEquals("Bearer $token", Backend.take("GET", "/api/tea/articles")!!.getHeader("Authorization"))
        (views(c.window.decorView).first { it is TextView && it.text.toString() == "Rules" }.parent as View).performClick()
        // The tap was on the title's parent row. It starts ArticleActivity with the article id 7
        // as an int extra.
        val article = shadowOf(c).nextStartedActivity
        assertEquals(com.beldelin.tea.mobile.tea.ArticleActivity::class.java.name, article.component?.className)
        assertEquals(7, article.getIntExtra("id", 0))

        Backend.on("GET", "/api/tea/articles/7", """{"success":true,"data":{"title":"Rules","content":"<p>Be kind</p>","author":"Tea","createdAt":0}}""")
        val r = Robolectric.buildActivity(com.beldelin.tea.mobile.tea.ArticleActivity::class.java, article).setup().get()
        // The article screen fetches the article by the id in its path.
        waitUntil { Backend.take("GET", "/api/tea/articles/7") != null }
        waitUntil { views(r.window.decorView).any { it is TextView && it.text.toString() == "Rules" } }
    }

    @Test
    fun mineShowsProfileFollowCountsSignatureBadgeProvinceAndInviter() {
        Backend.on("GET", "/api/auth/me", """{"success":true,"data":{"user":{"id":"u_me2","nickname":"Tea Lover","membership":{"tier":"gold"}}}}""")
        Backend.on("GET", "/api/user/follow/stats", """{"success":true,"data":{"followingCount":3,"followerCount":5}}""")
        Backend.on("GET", "/api/settings", """{"success":true,"data":{"signature":"slow tea"}}""")
        Backend.on("GET", "/api/tea/identity/info", """{"success":true,"data":{"bound":true}}""")
        Backend.on("GET", "/api/auth/inviter", """{"success":true,"data":{"username":"Ann"}}""")
        // The province is appended to the inviter line, so it answers after the inviter.
        Backend.on("GET", "/api/v1/geo/ip", okhttp3.mockwebserver.MockResponse().setBody("""{"success":true,"data":{"province":"浙江"}}""")
            .setHeadersDelay(1, java.util.concurrent.TimeUnit.SECONDS))
        // The geo reply's headers are delayed by one second, so the inviter line is filled before
        // the province is added to it.
        val a = open()
        a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_mine
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        // Waits for both the combined inviter and province line and the follower count, which come
        // from separate replies.
        waitUntil { text(R.id.mineInviter) == "推荐人：Ann · 📍浙江" && text(R.id.mineFollowFollowerNum) == "5" }
        assertEquals("Tea Lover", text(R.id.tvMineUser))
        // Membership tier gold is shown as the crowned gold VIP label.
        assertEquals("👑 黄金VIP", text(R.id.mineTier))
        // The avatar shows the first letter of the nickname.
        assertEquals("T", text(R.id.mineAvatar))
        assertEquals("3", text(R.id.mineFollowFollowingNum))
        // The signature comes from settings, and the verified badge appears when the identity
        // reply says bound is true.
        waitUntil { text(R.id.mineSignature) == "slow tea" && a.findViewById<View>(R.id.mineVerifiedBadge).visibility == View.VISIBLE }
        // The profile reply overwrites the stored user name and uid with the server's values.
        assertEquals("Tea Lover", prefs.getString("auth_user", null))
        assertEquals("u_me2", prefs.getString("uid", null))
        assertEquals("Bearer $token", Backend.take("GET", "/api/auth/me")!!.getHeader("Authorization"))
    }

    @Test
    fun provinceStaysWhenTheInviterAnswersLast() {
        // The reverse order: the province answers first and the inviter one second later, and the
        // final line must still hold both.
        Backend.on("GET", "/api/auth/me", """{"success":true,"data":{"user":{"id":"u_me2","nickname":"Tea Lover"}}}""")
        Backend.on("GET", "/api/v1/geo/ip", """{"success":true,"data":{"province":"浙江"}}""")
        Backend.on("GET", "/api/auth/inviter", okhttp3.mockwebserver.MockResponse().setBody("""{"success":true,"data":{"username":"Ann"}}""")
            .setHeadersDelay(1, java.util.concurrent.TimeUnit.SECONDS))
        val a = open()
        a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_mine
        waitUntil { a.findViewById<TextView>(R.id.mineInviter).text.toString() == "推荐人：Ann · 📍浙江" }
    }

    @Test
    fun mineEntriesOpenTheirScreensWithExtras() {
        val a = open()
        // Each triple holds a view id, the expected screen and an optional string extra. A null
        // extra means only the screen class is checked.
        listOf(
            Triple(R.id.mineSpaceImages, MSpaceActivity::class.java, "kind" to "image"),
            Triple(R.id.mineVideos, MSpaceActivity::class.java, "kind" to "video"),
            Triple(R.id.mineFiles, MSpaceActivity::class.java, "kind" to "file"),
            Triple(R.id.mineBackup, MStorageActivity::class.java, "mode" to "backup"),
            Triple(R.id.mineStorage, MStorageActivity::class.java, "mode" to "storage"),
            Triple(R.id.mineFollowFollowing, MFollowListActivity::class.java, "type" to "following"),
            Triple(R.id.mineFollowFollower, MFollowListActivity::class.java, "type" to "follower"),
            Triple(R.id.mineTickets, MTicketsActivity::class.java, null), Triple(R.id.mineTeam, MTeamActivity::class.java, null),
            Triple(R.id.mineCheckin, MCheckinActivity::class.java, null), Triple(R.id.minePosts, MMyPostsActivity::class.java, null),
            Triple(R.id.mineLeader, MLeaderboardActivity::class.java, null), Triple(R.id.mineExchange, MExchangeActivity::class.java, null),
            Triple(R.id.minePaypass, MPaypassActivity::class.java, null), Triple(R.id.mineVerify, MIdentityActivity::class.java, null),
            Triple(R.id.mineLlm, MLlmActivity::class.java, null), Triple(R.id.mineAvatarBot, MAvatarActivity::class.java, null),
            Triple(R.id.mineService, MServiceActivity::class.java, null), Triple(R.id.btnMineSettings, MSettingsActivity::class.java, null),
        ).forEach { (id, cls, extra) ->
            a.findViewById<View>(id).performClick()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(cls.name, i.component?.className)
            // When an extra is given, the started intent must carry that exact string under that
            // key.
            if (extra != null) assertEquals(extra.second, i.getStringExtra(extra.first))
        }
    }

    @Test
    fun profileQrCardNeedsTheUid() {
        // Without a uid, the scan button shows a wait toast instead of the card.
        prefs.edit().remove("uid").commit()
        val a = open()
        a.findViewById<View>(R.id.btnMineScan).performClick()
        assertEquals("正在同步用户信息，请稍后重试", ShadowToast.getTextOfLatestToast())
        prefs.edit().putString("uid", "u_me").commit()
        a.findViewById<View>(R.id.btnMineScan).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("我的名片", shadowOf(d).title.toString())
        // The card dialog must contain an ImageView with a drawable, which is the QR image.
        assertTrue(dialogViews(d).any { it is android.widget.ImageView && it.drawable != null })
    }

    @Test
    fun agentApplicationSendsSixFieldsAndNeedsCompanyAndCity() {
        Backend.on("POST", "/api/tea/agent/apply", """{"success":true}""")
        val a = open()
        a.findViewById<View>(R.id.mineAgentApply).performClick()
        var d = ShadowAlertDialog.getLatestAlertDialog()
        // Confirming the empty form only shows the required-fields toast. The final count proves
        // that no request was sent.
        positive(d)
        assertEquals("公司名和申请城市必填", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.mineAgentApply).performClick()
        d = ShadowAlertDialog.getLatestAlertDialog()
        val values = listOf("Leaf Co", "Hangzhou", "50", "Suzhou", "Li", "13800000000")
        // Each of the six values is padded with spaces and filled in field order. The body must
        // hold the trimmed values under the matching keys.
        dialogViews(d).filterIsInstance<EditText>().zip(values).forEach { (e, v) -> e.setText(" $v ") }
        positive(d)
        waitUntil { ShadowToast.getTextOfLatestToast() == "代理申请已提交，等待审核" }
        val req = Backend.take("POST", "/api/tea/agent/apply")!!
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        val body = JSONObject(req.body.readUtf8())
        listOf("companyName", "companyLocation", "companyScale", "cityName", "contactName", "contactPhone").zip(values)
            .forEach { (k, v) -> assertEquals(v, body.getString(k)) }
        // Exactly one apply request was made, because the empty first attempt sent nothing.
        assertEquals(1, Backend.requests().count { it.requestUrl?.encodedPath == "/api/tea/agent/apply" })
    }

    @Test
    fun logoutClearsPrefsAndGoesToLogin() {
        val a = open()
        a.findViewById<View>(R.id.btnLogout).performClick()
        // Logout empties every preference, not only the token.
        assertTrue(prefs.all.isEmpty())
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun crashLogViewerShowsTheSavedLog() {
        val a = open()
        a.findViewById<View>(R.id.btnCrashLog).performClick()
        // Without crash.log in filesDir, the viewer shows the empty-log placeholder (无崩溃日志).
        assertEquals("(无崩溃日志)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // The file is written after the first dialog, and the second open shows its new contents,
        // so the log is read each time the viewer opens.
        java.io.File(a.filesDir, "crash.log").writeText("boom at Home")
        a.findViewById<View>(R.id.btnCrashLog).performClick()
        assertEquals("boom at Home", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun newerVersionOffersDownloadAndUnsignedApkIsRefused() {
        // latestVersion 1.0.1 with hasUpdate true makes the update dialog appear on open.
        Backend.on("GET", "/api/version/check", """{"success":true,"data":{"latestVersion":"1.0.1","apkUrl":"https://app.example/dl/app.apk","hasUpdate":true}}""")
        // An archive of this package with no signers: the installed app's signers don't match.
        Backend.on("GET", "/dl/app.apk", okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(java.io.File("target/resources.ap_").readBytes())))
        val a = open()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 1.0.1，是否立即下载并安装？", shadowOf(d).message.toString())
        positive(d)
        // The archive is downloaded, since the request is recorded, but it fails the package
        // check. No file is kept under updates and no installer activity starts.
        waitUntil { ShadowToast.getTextOfLatestToast() == "更新下载失败：安装包校验失败" }
        assertTrue(Backend.take("GET", "/dl/app.apk") != null)
        assertTrue(!java.io.File(a.getExternalFilesDir(null), "updates/app_1.0.1.apk").exists())
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun sameVersionOffersNothing() {
        // Even with hasUpdate true, the test expects no dialog for latestVersion 1.0.0.
        Backend.on("GET", "/api/version/check", """{"success":true,"data":{"latestVersion":"1.0.0","apkUrl":"https://app.example/dl/app.apk","hasUpdate":true}}""")
        open()
        waitUntil { Backend.take("GET", "/api/version/check") != null }
        // 25 rounds of idling and 20 ms sleeps give a late dialog time to appear before the test
        // asserts that none did.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun avatarSenderSendsQueuedRepliesAndAcksThem() {
        // The start flag is cleared first so the sender starts again on this open.
        AvatarSenderState.reset()
        // o2 has an empty channelId, and the test expects it to be neither sent nor acknowledged.
        Backend.on("GET", "/api/avatar/outbox", """{"success":true,"data":{"items":[{"id":"o1","channelId":"dm_u_me_u_bob","channelType":4,"content":"auto hi"},{"id":"o2","channelId":"","content":"skipped"}]}}""")
        Backend.on("POST", "/api/im/messages/send", """{"success":true}""")
        Backend.on("POST", "/api/avatar/outbox/o1/ack", """{"success":true}""")
        open()
        // Moving eight seconds forward in virtual time lets the sender's timed poll fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitUntil { Backend.take("POST", "/api/avatar/outbox/o1/ack") != null }
        val send = Backend.take("POST", "/api/im/messages/send")!!
        assertEquals("Bearer $token", send.getHeader("Authorization"))
        val body = JSONObject(send.body.readUtf8())
        assertEquals("dm_u_me_u_bob", body.getString("channelId"))
        assertEquals("auto hi", body.getString("content"))
        // The acknowledgement body reports the status sent.
        assertEquals("sent", JSONObject(Backend.take("POST", "/api/avatar/outbox/o1/ack")!!.body.readUtf8()).getString("status"))
        assertEquals(null, Backend.take("POST", "/api/avatar/outbox/o2/ack"))
    }
}

/** AvatarSender starts once per process; each test here stands for a fresh start. */
private object AvatarSenderState {
    /**
     * Reflection is used because the flag is not public. Passing the AvatarSender object as the
     * receiver works whether the field is static or an instance field, since a static field
     * ignores the receiver.
     */
    fun reset() = com.beldelin.tea.mobile.tea.AvatarSender::class.java.getDeclaredField("started").run {
        isAccessible = true; setBoolean(com.beldelin.tea.mobile.tea.AvatarSender, false)
    }
}
