/*
 * Robolectric tests drive the hot-news, my-posts and leaderboard screens against a scripted
 * backend. Each test registers a canned JSON reply for a method and path with Backend.on and
 * starts an activity through CommunityUi. It then waits with waitUntil until the reply shows in
 * the views, and checks both the rendered text and the request the app recorded (query, body,
 * Bearer token). The sign-in in setUp runs before every test, which is what lets several tests
 * expect "Bearer $TOKEN" on requests. The helpers hot() and myPosts() register the first list
 * reply before starting the screen, because the screen asks for it while being created; replies
 * for later actions are registered before the click that triggers them.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.CommunityUi.TOKEN
import com.beldelin.tea.mobile.CommunityUi.find
import com.beldelin.tea.mobile.CommunityUi.rows
import com.beldelin.tea.mobile.CommunityUi.sent
import com.beldelin.tea.mobile.CommunityUi.texts
import com.beldelin.tea.mobile.fix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HotPostsBoardTest {
    @Before
    fun setUp() = CommunityUi.signIn()

    /**
     * Reply for the first industry: it lists two industries and a brief whose risks array is
     * empty. It also carries one article, which the tests later open by its url.
     */
    private val news = """{"success":true,"data":{"industries":["人工智能/科技","新能源"],
        "brief":{"headline":"大模型降价","summary":"价格战开打","highlights":["推理成本降九成"],"risks":[]},
        "news":[{"source":"财经网","title":"某公司发布新模型","url":"https://news.example/a1","published_at":"1700000000"}]}}"""

    /**
     * Starts the hot screen with the news reply in place and returns only once the first article
     * is shown. It also waits until two requests have been recorded, so a late second reply cannot
     * overwrite state that a test is checking.
     */
    private fun hot(): MHotActivity {
        Backend.on("GET", "/api/tea/news", news)
        val a = CommunityUi.start(MHotActivity::class.java)
        waitUntil { texts(a.findViewById(R.id.mhNews)).contains("某公司发布新模型") }
        // onCreate and onResume each load; let both replies land before acting
        waitUntil { Backend.requests().size == 2 }
        // The short pause gives the second reply time to be applied after the request count
        // reaches two.
        Thread.sleep(300)
        waitUntil { true }
        return a
    }

    @Test
    fun newsAndBriefPerIndustry() {
        val a = hot()
        val brief = texts(a.findViewById(R.id.mhBrief))
        // The headline gets a 📌 prefix and each highlight gets a "• " prefix. The empty risks list
        // must leave out the risk section entirely, so the test checks that "风险" does not appear.
        assertTrue(brief, brief.contains("📌 大模型降价") && brief.contains("价格战开打") && brief.contains("• 推理成本降九成") && !brief.contains("风险"))
        val r = Backend.take("GET", "/api/tea/news")!!
        // With no industry chosen yet, the request uses the first entry of the industries list.
        assertEquals("人工智能/科技", r.requestUrl!!.queryParameter("industry"))
        assertEquals("Bearer $TOKEN", r.getHeader("Authorization"))
        // Clearing the backend first means the next take sees only the request made by the
        // industry click.
        Backend.reset()
        Backend.on("GET", "/api/tea/news", """{"success":true,"data":{"news":[]}}""")
        find(a.findViewById(R.id.mhIndustries), "新能源")!!.performClick()
        waitUntil { a.findViewById<View>(R.id.mhEmpty).visibility == View.VISIBLE }
        assertEquals("新能源", Backend.take("GET", "/api/tea/news")!!.requestUrl!!.queryParameter("industry"))
        // An empty news list shows the empty view, and a reply with no brief hides the brief
        // panel.
        assertEquals(View.GONE, a.findViewById<View>(R.id.mhBrief).visibility)
    }

    @Test
    fun triggerACollection() {
        val a = hot()
        // newsCount is 7 while the list holds only one item. The expected status "已更新 7 条"
        // therefore shows that the count comes from newsCount and not from the list size.
        Backend.on("POST", "/api/tea/news/fetch", """{"success":true,"data":{"newsCount":7,"news":[{"title":"刚采集的","url":""}]}}""")
        a.findViewById<Button>(R.id.mhFetch).performClick()
        assertEquals("人工智能/科技", sent("POST", "/api/tea/news/fetch").getString("industry"))
        waitUntil { a.findViewById<TextView>(R.id.mhStatus).text.toString() == "✅ 已更新 7 条" }
        assertTrue(texts(a.findViewById(R.id.mhNews)).contains("刚采集的"))
        // The fetch button must be enabled again once the reply has been handled.
        assertTrue(a.findViewById<Button>(R.id.mhFetch).isEnabled)
    }

    @Test
    fun aRefusedCollectionKeepsTheNews() {
        val a = hot()
        // A refused collection puts the server's error text into the status line and must not
        // clear the articles already shown.
        Backend.on("POST", "/api/tea/news/fetch", """{"success":false,"error":"采集服务繁忙"}""")
        a.findViewById<Button>(R.id.mhFetch).performClick()
        waitUntil { a.findViewById<TextView>(R.id.mhStatus).text.toString() == "采集服务繁忙" }
        assertTrue(texts(a.findViewById(R.id.mhNews)).contains("某公司发布新模型"))
    }

    @Test
    fun openAnArticle() {
        val a = hot()
        (a.findViewById<LinearLayout>(R.id.mhNews).getChildAt(0)).performClick()
        // Tapping the first article row starts an ACTION_VIEW intent whose data is the article
        // url.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://news.example/a1", i.dataString)
    }

    @Test
    fun configErrorOffersLlmSettings() {
        // This particular error text makes the screen show the button that opens the model
        // settings.
        Backend.on("GET", "/api/tea/news", """{"success":false,"error":"请先配置大模型"}""")
        val a = CommunityUi.start(MHotActivity::class.java)
        val cfg = a.findViewById<Button>(R.id.mhCfgLlm)
        waitUntil { cfg.visibility == View.VISIBLE }
        assertEquals("请先配置大模型", a.findViewById<TextView>(R.id.mhStatus).text.toString())
        cfg.performClick()
        assertEquals(MLlmActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun otherErrorHidesLlmSettings() {
        // Any other error text is shown in the status line, but the settings button stays hidden.
        Backend.on("GET", "/api/tea/news", """{"success":false,"error":"服务繁忙"}""")
        val a = CommunityUi.start(MHotActivity::class.java)
        waitUntil { a.findViewById<TextView>(R.id.mhStatus).text.toString() == "服务繁忙" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.mhCfgLlm).visibility)
    }

    /**
     * Two posts: a public one with an empty title and a time, and a family one with neither title
     * nor time.
     */
    private val mine = """{"success":true,"data":{"posts":[
        {"id":"p1","kind":"public","title":"","content":"今天喝了正山小种","time":"1700000000"},
        {"id":"f1","kind":"family","content":"族里的帖子"}]}}"""

    /**
     * Starts the my-posts screen and waits until the list holds two rows, so every test begins
     * from the loaded list.
     */
    private fun myPosts(): MMyPostsActivity {
        Backend.on("GET", "/api/posts/mine", mine)
        val a = CommunityUi.start(MMyPostsActivity::class.java)
        rows(a, R.id.mpRv, 2)
        return a
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun myPostsListedWithDetail() {
        val a = myPosts()
        val r = rows(a, R.id.mpRv, 2)
        // Each row shows the kind label, the content and the formatted time. The family post has
        // no time, so its row text ends in an empty last line.
        assertEquals("📢 公共\n今天喝了正山小种\n2023-11-14", texts(r[0]))
        assertEquals("🛕 宗亲\n族里的帖子\n", texts(r[1]))
        assertEquals("Bearer $TOKEN", Backend.take("GET", "/api/posts/mine")!!.getHeader("Authorization"))
        r[0].performClick()
        // The detail dialog's message is the kind label, a blank line and the content. Because the
        // title is empty, the dialog title falls back to the content.
        assertEquals("📢 公共\n\n今天喝了正山小种", shadowOf(dialog()).message.toString())
        assertEquals("今天喝了正山小种", shadowOf(dialog()).title.toString())
    }

    @Test
    fun musicWorksTabAndMp3Download() {
        val a = myPosts()
        // Switching to the music tab loads works with a POST, not a GET. The audioUrl in this
        // reply is a relative path.
        Backend.on("POST", "/api/music/my-works-feed", """{"success":true,"data":{"posts":[{"id":"m1","kind":"music","title":"春 茶!","audioUrl":"/a/1.mp3"}]}}""")
        a.findViewById<View>(R.id.mpTabMusic).performClick()
        sent("POST", "/api/music/my-works-feed")
        waitUntil { rows(a, R.id.mpRv, 1).size == 1 }
        assertEquals("🎵 音乐\n春 茶!\n", texts(rows(a, R.id.mpRv, 1)[0]))
        rows(a, R.id.mpRv, 1)[0].performClick()
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The file name is built from the title "春 茶!": the space and the "!" each become "_", and
        // ".mp3" is added, giving "春_茶_.mp3".
        waitUntil { ShadowToast.getTextOfLatestToast() == "已开始下载：春_茶_.mp3" }
        val dm = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The relative "/a/1.mp3" is resolved against the media host. requestCount - 1 picks the
        // most recently queued download.
        assertEquals("https://media.example/a/1.mp3", shadowOf(dm.getRequest(dm.requestCount - 1L)).uri.toString())
    }

    @Test
    fun videoTabOpensVideoSpace() {
        val a = myPosts()
        // The video tab does not load in place; it opens MSpaceActivity with kind "video".
        a.findViewById<View>(R.id.mpTabVideo).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MSpaceActivity::class.java.name, i.component!!.className)
        assertEquals("video", i.getStringExtra("kind"))
    }

    @Test
    fun deleteMyPostReloads() {
        val a = myPosts()
        Backend.on("POST", "/api/post/p1/delete", """{"success":true}""")
        // A long press opens a confirm dialog, and its positive button sends the delete for post
        // p1.
        rows(a, R.id.mpRv, 2)[0].performLongClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        sent("POST", "/api/post/p1/delete")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已删除" }
        // After a successful delete the list is requested again, so "/api/posts/mine" appears
        // twice: once at start and once for the reload.
        waitUntil { Backend.requests().count { it.requestUrl!!.encodedPath == "/api/posts/mine" } == 2 }
    }

    @Test
    fun familyPostIsNotDeleted() {
        val a = myPosts()
        // Confirming a delete on the family post only shows a toast. The check below confirms that
        // no POST reaches the backend.
        rows(a, R.id.mpRv, 2)[1].performLongClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "宗亲帖子暂不支持删除" }
        assertTrue(Backend.requests().none { it.method == "POST" })
    }

    @Test
    fun leaderboardRanksTopThreeMarked() {
        // The first uid has ten characters and the fourth entry has no rank field, which tests
        // both truncation and the fallback rank.
        Backend.on("GET", "/api/tea/leaderboard", """{"success":true,"data":{"list":[
            {"rank":1,"uid":"1234567890","gongfen":900},{"rank":2,"uid":"b2","gongfen":800},
            {"rank":3,"uid":"c3","gongfen":700},{"uid":"d4","gongfen":600}]}}""")
        val a = CommunityUi.start(MLeaderboardActivity::class.java)
        val r = rows(a, R.id.lbRv, 4)
        // Uids are cut to at most eight characters and followed by "…", so "1234567890" becomes
        // "12345678…" and "d4" becomes "d4…". The missing rank falls back to the row position, 4.
        assertEquals("1\n12345678…\n900 工分", texts(r[0]))
        assertEquals("4\nd4…\n600 工分", texts(r[3]))
        val colors = r.map { it.findViewById<TextView>(R.id.lbRank).currentTextColor }
        // The first three rank labels share one colour and the fourth uses another. The request
        // asks for 20 entries.
        assertEquals(listOf(0xFFF59E0B, 0xFFF59E0B, 0xFFF59E0B, 0xFF666666).map { it.toInt() }, colors)
        assertEquals("20", Backend.take("GET", "/api/tea/leaderboard")!!.requestUrl!!.queryParameter("limit"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.lbEmpty).visibility)
    }

    @Test
    fun emptyLeaderboardShowsEmptyText() {
        // An empty list hides the recycler view and shows the empty text.
        Backend.on("GET", "/api/tea/leaderboard", """{"success":true,"data":{"list":[]}}""")
        val a = CommunityUi.start(MLeaderboardActivity::class.java)
        waitUntil { a.findViewById<View>(R.id.lbRv).visibility == View.GONE }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.lbEmpty).visibility)
    }
}
