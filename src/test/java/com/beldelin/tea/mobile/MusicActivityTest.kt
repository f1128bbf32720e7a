/*
 * Drives the music screen under Robolectric against canned HTTP answers registered per method and
 * path, then inspects the recorded requests and the view tree. setUp seeds the preferences with a
 * token and a user and registers the options and create answers. Each test then sets its own
 * access answer and opens the activity, which waits for the create button label before the UI is
 * touched. Song creation goes through create(), which clicks, waits for the submitted message and
 * advances the main looper one second so the first status poll can run. The tests cover the full
 * create, poll, save, download and playback path, a failed task, a completed status on the task
 * itself, and a used-up quota.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.music.LyricView
import com.beldelin.tea.mobile.music.MusicActivity
import com.beldelin.tea.mobile.music.VinylView
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The music workshop (music.MusicActivity) against the stand-in at music-api.example. */
@RunWith(RobolectricTestRunner::class)
class MusicActivityTest {
    /**
     * Written to preferences in setUp; the full-flow test expects it back as the Bearer value of
     * the create request's Authorization header.
     */
    private val token = "eyJ" + "u".repeat(60)
    private val song = "https://media.example/s/song.mp3"
    /**
     * Two timed lines, at 1 s and 4 s. The doubled backslash leaves a literal \n, which becomes a
     * real line break once the string is embedded in a JSON body and parsed. The 4 s stamp is why
     * seeking to the second line gives progress 4000.
     */
    private val lrc = "[00:01.00]月光洒满茶园\\n[00:04.00]风吹过山岗"

    @Before
    fun setUp() {
        // The server is started and reset before any answer is registered, so the routes below
        // survive into the test.
        Backend.start(); Backend.reset()
        // commit() writes synchronously, so the screen sees the token and user as soon as it is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", token).putString("auth_user", """{"uid":"7"}""").commit()
        // The chips clicked later ("古风", "男声", "120s") come from these lists; 120 in durations
        // shows as "120s".
        Backend.on("GET", "/api/music/options", """{"data":{"styles":["流行","古风"],"voices":["女声","男声"],"durations":[60,120],
            "classicSongs":[{"title":"月亮代表我的心","artist":"邓丽君"}],"adaptLevels":[60,80]}}""")
        // The task id task1 is what aFailedTaskStopsThePoll expects as the taskId query of the
        // status poll.
        Backend.on("POST", "/api/music/create", """{"success":true,"data":{"id":"task1"}}""")
    }

    /**
     * Wraps the given fields in the data envelope. Each test registers this before open() so the
     * quota state is present when the screen loads.
     */
    private fun access(json: String) = Backend.on("GET", "/api/music/access", """{"data":$json}""")
    /**
     * setup() runs the activity through its start-up lifecycle. The returned decor view is only
     * handed back once the create button label appears in the tree.
     */
    private fun open(): View {
        val a = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        return a.window.decorView.also { v -> waitUntil { v.withText("🎵  生成歌曲").isNotEmpty() } }
    }
    private fun View.has(t: String) = withText(t).isNotEmpty()
    /**
     * Clicks the i-th view with this exact text, the first by default; indexing throws if there is
     * no match.
     */
    private fun View.click(t: String, i: Int = 0) = withText(t)[i].performClick()
    /**
     * Finds the input by its hint; first() throws NoSuchElementException if no EditText has that
     * hint.
     */
    private fun View.edit(hint: String) = tree().filterIsInstance<EditText>().first { it.hint == hint }
    /**
     * Counts every recorded status request, so a single poll gives 1 and any later poll would
     * raise it.
     */
    private fun polls() = Backend.requests().count { it.requestUrl?.encodedPath == "/api/music/task/status" }

    /** Creates a song and lets the first poll run one second later. */
    private fun create(v: View) {
        v.click("🎵  生成歌曲")
        waitUntil { v.has("任务已提交，音潮正在谱曲…") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun optionsClassicLyricsCreatePollSaveDownloadPlaySeekReplay() {
        // remaining 8, limit 10 and the tier name make up the label awaited below: "钻石会员 · 本月剩余
        // 8/10 首".
        access("""{"allowed":true,"used":2,"limit":10,"remaining":8,"tierName":"钻石会员"}""")
        Backend.on("GET", "/api/music/classic-songs", """{"data":{"items":[{"title":"月亮代表我的心","artist":"邓丽君"}]}}""")
        Backend.on("POST", "/api/music/lyric", """{"success":true,"data":{"lyric":"$lrc","title":"月光"}}""")
        Backend.on("GET", "/api/music/task/status", """{"data":{"choices":[{"status":"completed","audio_url":"$song","title":"月光","lyrics":"$lrc"}]}}""")
        Backend.on("POST", "/api/music/save-work", """{"success":true}""")
        Backend.on("GET", "/s/song.mp3", MockResponse().setBody(Buffer().write(byteArrayOf(7, 7))))
        val v = open()
        waitUntil { v.has("钻石会员 · 本月剩余 8/10 首") }
        // Picks the second style, voice and duration. These must reappear in the lyric request and
        // in the create prompt.
        for (chip in listOf("古风", "男声", "120s")) v.click(chip)

        v.click("🎼  选择经典老歌")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(v.has("已选：《月亮代表我的心》邓丽君"))
        // The classic-song list is fetched with a page size of 50.
        assertEquals("50", Backend.take("GET", "/api/music/classic-songs")!!.requestUrl!!.queryParameter("size"))

        v.edit("例如：夏天的海边，青春、自由与怀念").setText("月光下的茶园")
        v.click("✦  DEEPSEEK  AI 作词引擎  ✦")
        waitUntil { v.has("✓ 歌词已生成（《月光》）") }
        // The lyric request must carry the typed theme together with the chosen style and voice,
        // checked here joined as "prompt|style|voice".
        assertEquals("月光下的茶园|古风|男声", JSONObject(Backend.take("POST", "/api/music/lyric")!!.body.readUtf8()).let { "${it["prompt"]}|${it["style"]}|${it["voice"]}" })

        create(v)
        // The status answer holds a completed choice, so the first poll finishes the song and
        // triggers the automatic save toast.
        waitUntil { v.has("✅ 生成完成（《月光》）") && ShadowToast.getTextOfLatestToast() == "已保存到我的作品" }
        val req = Backend.take("POST", "/api/music/create")!!
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        val c = JSONObject(req.body.readUtf8())
        assertTrue(c.getString("lyric").startsWith("[00:01.00]月光洒满茶园"))
        // The chosen classic song and its artist open the prompt, followed by the 80% imitation
        // level.
        assertTrue(c.getString("prompt").startsWith("改编经典老歌《月亮代表我的心》（邓丽君），模仿度 80%；"))
        assertTrue(c.getString("prompt").contains("风格：古风；人声：男声；时长：约120秒；"))
        // The save request reuses the title and audio URL from the completed choice.
        assertEquals("月光|$song", JSONObject(Backend.take("POST", "/api/music/save-work")!!.body.readUtf8()).let { "${it["title"]}|${it["audioUrl"]}" })
        assertEquals(View.VISIBLE, v.withText("⬇ 下载到手机")[0].visibility)

        v.click("⬇ 下载到手机")
        // The download lands in the public Music directory under a name starting with 茶馆_. Its
        // bytes must equal the two bytes served for /s/song.mp3.
        waitUntil { v.tree().filterIsInstance<TextView>().any { it.text.startsWith("✅ 已下载：Music/茶馆_") } }
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        assertEquals(listOf<Byte>(7, 7), music.listFiles()!!.single { it.name.startsWith("茶馆_") }.readBytes().toList())

        // A 10000 ms duration registered for the song URL lets the shadow player prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), ShadowMediaPlayer.MediaInfo(10000, 0))
        ShadowChoreographer.setPaused(true) // the record's endless spin animation advances the clock only with idleFor
        v.click("▶")
        // Three steps of 500 ms give 1.5 s of playback. That is past the 1 s stamp and before the
        // 4 s one, so only the first line is highlighted in #B3261E.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        assertTrue(v.has("⏸"))
        assertTrue(v.tree().filterIsInstance<VinylView>()[0].rotation > 0f)
        val lyrics = v.tree().filterIsInstance<LyricView>()[0]
        assertEquals(Color.parseColor("#B3261E"), lyrics.withText("月光洒满茶园")[0].currentTextColor)
        // Tapping the second line seeks to its 00:04.00 stamp, which is 4000 ms on the seek bar,
        // and moves the highlight to that line.
        lyrics.withText("风吹过山岗")[0].performClick()
        val seek = v.tree().filterIsInstance<SeekBar>()[0]
        assertEquals(4000, seek.progress)
        assertEquals(Color.parseColor("#B3261E"), lyrics.withText("风吹过山岗")[0].currentTextColor)
        // Replay rewinds to 0 and keeps playing, so the pause symbol stays shown.
        v.click("↺")
        assertEquals(0, seek.progress)
        assertTrue(v.has("⏸"))
    }

    @Test
    fun aFailedTaskStopsThePoll() {
        // With allowed true and limit 0 and no remaining field, creation is still possible.
        access("""{"allowed":true,"limit":0}""")
        Backend.on("GET", "/api/music/task/status", """{"data":{"status":"failed","error":"版权受限"}}""")
        val v = open()
        v.edit("例如：夏天的海边，青春、自由与怀念").setText("茶园")
        create(v)
        waitUntil { v.has("❌ 生成失败：版权受限") }
        // Ten seconds of looper time plus a short real sleep give any further poll a chance to
        // run. A count of exactly one proves the failure stopped polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, polls())
        assertEquals("task1", Backend.take("GET", "/api/music/task/status")!!.requestUrl!!.queryParameter("taskId"))
    }

    @Test
    fun aStatusOnTheTaskItselfCompletesTheSong() {
        access("""{"allowed":true,"limit":10,"remaining":8}""")
        // Here the completed status sits on the task object rather than on the choice, and it
        // still has to finish the song.
        Backend.on("GET", "/api/music/task/status", """{"data":{"status":"completed","choices":[{"audio_url":"$song","title":"月光"}]}}""")
        val v = open()
        v.edit("例如：夏天的海边，青春、自由与怀念").setText("茶园")
        create(v)
        waitUntil { v.has("✅ 生成完成（《月光》）") }
    }

    @Test
    fun anUsedUpQuotaBlocksCreating() {
        // With allowed false, the reason text is shown as the quota label and the create button is
        // disabled.
        access("""{"allowed":false,"limit":3,"remaining":0,"reason":"本月 3 首已用完"}""")
        val v = open()
        waitUntil { v.has("本月 3 首已用完") }
        assertFalse(v.withText("🎵  生成歌曲")[0].isEnabled)
        v.edit("例如：夏天的海边，青春、自由与怀念").setText("茶园")
        // View.performClick runs the click listener even on a disabled view. The toast and the
        // missing create request therefore come from the screen's own quota check.
        v.click("🎵  生成歌曲")
        assertEquals("本月 3 首已用完", ShadowToast.getTextOfLatestToast())
        assertTrue(Backend.take("POST", "/api/music/create") == null)
    }
}
