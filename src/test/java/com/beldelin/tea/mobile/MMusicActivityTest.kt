/*
 * Drives MMusicActivity under Robolectric with a saved login and scripted Backend replies, then
 * checks both the JSON bodies the screen posts and the text it shows. setUp writes the token and
 * user into beldelin_tea_pref before any activity is built, so each request can be checked for the
 * bearer header. open must run first in every test: it registers the access reply and then builds
 * the activity. post pairs a click with the reply for its path, waits for the screen to react and
 * returns the sent body. The main test chains lyrics, plan, revise, render and poll, each step
 * feeding the next.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The older music screen (MMusicActivity), started by its intent, against the stand-in at api.example. */
@RunWith(RobolectricTestRunner::class)
class MMusicActivityTest {
    /**
     * A fixed token saved in setUp; post checks that every request it handles carries it as
     * "Bearer <token>".
     */
    private val token = "eyJ" + "k".repeat(60)
    /**
     * A getter rather than a stored value, so the application is read from RuntimeEnvironment on
     * each use.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Set by open; tv, click and post all read views through it, so calling them before open
     * throws an uninitialized-property error.
     */
    private lateinit var a: MMusicActivity

    @Before
    fun setUp() {
        // start comes before reset so that each test begins from whatever state reset leaves,
        // independent of earlier tests.
        Backend.start(); Backend.reset()
        // commit writes synchronously, unlike apply, so the token and user are stored before open
        // builds the activity.
        ctx.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", token).putString("auth_user", """{"uid":"7"}""").commit()
    }

    private fun open(access: String) {
        // Registered before the activity is built because the screen is expected to ask for access
        // while starting; $access is spliced in as the data object.
        Backend.on("POST", "/api/music/access", """{"success":true,"data":$access}""")
        // setup() moves the activity through create, start and resume, so its startup requests go
        // out here.
        a = Robolectric.buildActivity(MMusicActivity::class.java, Intent(ctx, MMusicActivity::class.java)).setup().get()
    }
    private fun tv(id: Int) = a.findViewById<TextView>(id)
    /**
     * Clicks each id in the order given, synchronously on the test thread.
     */
    private fun click(vararg ids: Int) = ids.forEach { a.findViewById<View>(it).performClick() }
    /** Clicks [id] with [path] answering [reply], waits until [shown] holds, and returns the body sent. */
    private fun post(path: String, reply: String, id: Int, shown: () -> Boolean): JSONObject {
        Backend.on("POST", path, """{"success":true,"data":$reply}""")
        click(id)
        // The wait ends only when the request has been recorded and the screen shows the reply, so
        // stale text alone cannot end it.
        waitUntil { Backend.take("POST", path) != null && shown() }
        // Fetched again because the value seen inside the lambda is not kept; the !! relies on the
        // wait having seen it non-null.
        val r = Backend.take("POST", path)!!
        assertEquals("Bearer $token", r.getHeader("Authorization"))
        // The body is parsed as UTF-8 JSON so callers can compare fields such as style or prompt.
        return JSONObject(r.body.readUtf8())
    }

    @Test
    fun quotaLyricsPlanReviseRenderPollPlayHistoryAndKey() {
        // tierName, remaining and limit are combined as "💎 <tier> · 本月剩余 <remaining> / <limit> 首",
        // here 5 of 300.
        open("""{"allowed":true,"tierName":"钻石会员","remaining":5,"limit":300}""")
        waitUntil { tv(R.id.mmVip).text.toString() == "💎 钻石会员 · 本月剩余 5 / 300 首" }

        tv(R.id.mmPrompt).text = "山间茶香"
        // These three choices produce the style 流行, the instrument list ["古筝"] and voice male
        // asserted below.
        click(R.id.mmStyle1, R.id.mmInst2, R.id.mmVoiceMale)
        // The lyrics button posts to /api/music/generate with onlyLyrics true, and the reply's
        // lyrics fill mmLyrics.
        val ly = post("/api/music/generate", """{"lyrics":"茶香飘过山间"}""", R.id.mmLyricsBtn) { tv(R.id.mmLyrics).text.isNotEmpty() }
        assertEquals("流行|[\"古筝\"]|male|true", "${ly["style"]}|${ly["instruments"]}|${ly["voice"]}|${ly["onlyLyrics"]}")
        assertEquals("茶香飘过山间", tv(R.id.mmLyrics).text.toString())

        // mmCotMelody sets cot to melody, and after one press of mmDurPlus the plan request
        // carries duration 95.
        click(R.id.mmCotMelody, R.id.mmDurPlus)
        // The plan reply's seed, bpm and style fill the seed label, bpm value and style text, and
        // its abc and lyrics become the input of the revise step.
        val plan = post("/api/music/plan", """{"style":"古风, 笛子","lyrics":"[主歌]茶香","abc":"X:1","bpm":96,"seed":42}""", R.id.mmPlanBtn) { tv(R.id.mmSeed).text.isNotEmpty() }
        assertEquals("山间茶香|流行|95|melody", "${plan["prompt"]}|${plan["genre"]}|${plan["duration"]}|${plan["cot"]}")
        assertEquals("种子 seed：42|96|古风, 笛子", "${tv(R.id.mmSeed).text}|${tv(R.id.mmBpmValue).text}|${tv(R.id.mmStyleText).text}")

        tv(R.id.mmReviseInput).text = "更欢快"
        // Revise sends the abc, lyrics and style from the plan reply, not the text typed earlier;
        // its reply swaps abc to X:2 and shows changeSummary as status, while lyrics stay [主歌]茶香.
        val rev = post("/api/music/revise", """{"abc":"X:2","seed":7,"changeSummary":"节奏加快"}""", R.id.mmReviseBtn) { tv(R.id.mmAbc).text.toString() == "X:2" }
        assertEquals("更欢快|[主歌]茶香|X:1|古风, 笛子", "${rev["instruction"]}|${rev["lyrics"]}|${rev["abc"]}|${rev["style"]}")
        assertEquals("X:2|节奏加快|[主歌]茶香", "${tv(R.id.mmAbc).text}|${tv(R.id.mmStatus).text}|${tv(R.id.mmLyrics).text}")

        // Gives ShadowMediaPlayer a 60000 ms entry for the URL the task reply returns; without it
        // the shadow has no media info for that source and cannot prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/m.mp3"), ShadowMediaPlayer.MediaInfo(60000, 0))
        click(R.id.mmProvYue2)
        // Render takes provider yue2 from the chosen button, seed 7 from the revise reply and bpm
        // 96 kept from the plan.
        val render = post("/api/music/render", """{"taskId":"m1"}""", R.id.mmGenBtn) { tv(R.id.mmStatus).text.startsWith("🎶") }
        assertEquals("yue2|7|96|X:2", "${render["provider"]}|${render["seed"]}|${render["bpm"]}|${render["abc"]}")
        assertEquals("🎶 任务已提交，音乐生成中（约 1-3 分钟）", tv(R.id.mmStatus).text.toString())
        Backend.on("POST", "/api/music/task/m1", """{"success":true,"data":{"audioUrl":"https://media.example/m.mp3"}}""")
        // The task reply is registered first, then the main looper's clock is advanced 8 seconds
        // so a poll scheduled within that time runs and finds audioUrl.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitUntil { tv(R.id.mmStatus).text.toString() == "✅ 音乐生成完成，正在播放" }
        assertEquals("yue2", JSONObject(Backend.take("POST", "/api/music/task/m1")!!.body.readUtf8()).getString("provider"))
        assertEquals(View.VISIBLE, tv(R.id.mmSongTitle).visibility)
        // ⏸ shows while the song plays; one click pauses it and switches the label to ▶.
        assertEquals("⏸", tv(R.id.mmPlayBtn).text.toString())
        click(R.id.mmPlayBtn)
        assertEquals("▶", tv(R.id.mmPlayBtn).text.toString())

        // The history dialog joins versionNo, status and title of each entry as "v1  done  茶香".
        Backend.on("POST", "/api/music/versions", """{"success":true,"data":[{"versionNo":1,"status":"done","title":"茶香"}]}""")
        click(R.id.mmHistoryBtn)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("v1  done  茶香", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().trim())

        // After choosing mmProvSuno, the config request carries that provider with the typed
        // model, base URL and key; success shows both as status and as a toast.
        click(R.id.mmProvSuno)
        tv(R.id.mmKeyInput).text = "sk-music"; tv(R.id.mmBaseInput).text = "https://suno.example"; tv(R.id.mmModelInput).text = "v4"
        val key = post("/api/music/config", "{}", R.id.mmSaveKeyBtn) { tv(R.id.mmStatus).text.toString() == "✅ 音乐模型配置已保存" }
        assertEquals("suno|v4|https://suno.example|sk-music", "${key["provider"]}|${key["model"]}|${key["baseUrl"]}|${key["apiKey"]}")
        assertEquals("✅ 音乐模型配置已保存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedRenderStopsPolling() {
        // allowed is true with 1 of 3 left, and lyrics are typed straight in, so render can be
        // pressed without a generate step.
        open("""{"allowed":true,"remaining":1,"limit":3}""")
        tv(R.id.mmLyrics).text = "茶香"
        post("/api/music/render", """{"taskId":"m2"}""", R.id.mmGenBtn) { tv(R.id.mmStatus).text.startsWith("🎶") }
        // A status of failed is the only reply the poll gets.
        Backend.on("POST", "/api/music/task/m2", """{"success":true,"data":{"status":"failed"}}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitUntil { tv(R.id.mmStatus).text.toString() == "生成失败，请检查音乐模型 API Key 或稍后重试" }
        // Another 30 simulated seconds pass; had polling continued, more task requests would be
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // The real sleep gives background network work time to finish, and idle then runs anything
        // it posted back to the main looper before counting.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, Backend.requests().count { it.path == "/api/music/task/m2" })
    }

    @Test
    fun deniedAccessDisablesCreatingAndShowsWhy() {
        // With allowed false the reason replaces the quota line.
        open("""{"allowed":false,"reason":"仅钻石会员可创作"}""")
        waitUntil { tv(R.id.mmVip).text.toString() == "仅钻石会员可创作" }
        // Plan and render are both disabled, while the lyrics button stays enabled.
        assertFalse(a.findViewById<View>(R.id.mmPlanBtn).isEnabled || a.findViewById<View>(R.id.mmGenBtn).isEnabled)
        assertTrue(a.findViewById<View>(R.id.mmLyricsBtn).isEnabled)
    }
}
