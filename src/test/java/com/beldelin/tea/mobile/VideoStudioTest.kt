/*
 * Drives the video studio panel that AdCreateActivity shows, and its model settings dialog,
 * against routes registered on Backend. Tests find views by text and type with the tree and
 * withText helpers, click them, and use waitUntil until background replies reach the UI or
 * requests are recorded. The long test takes one job through every step: idea to storyboard, shot
 * editing, image and video generation per job or per shot, preview, composition, saving to the
 * gallery, sharing and closing. The other tests cover an empty storyboard and the load, save,
 * clear and failed-load paths of model settings.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.VideoView
import backend.Backend
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/** The video studio (media/VideoStudio) that opens over AdCreateActivity, and its model settings dialog. */
@RunWith(RobolectricTestRunner::class)
class VideoStudioTest {
    private val token = "eyJ" + "v".repeat(60)
    /**
     * Path shared by all per-job requests. Its id matches the jobId returned by the job-creation
     * route.
     */
    private val job = "/api/ai/video-studio/job/job12345678"

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", token).putString("auth_user", """{"uid":"7"}""").commit()
    }

    private fun open() = Robolectric.buildActivity(AdCreateActivity::class.java).setup().get()
    /**
     * The studio root is the view under the content frame whose tag equals this value.
     */
    private fun studio(a: AdCreateActivity) = a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>(2131727105)
    /**
     * Parses the recorded request body as JSON. The !! fails if no request was recorded.
     */
    private fun body(method: String, path: String) = JSONObject(Backend.take(method, path)!!.body.readUtf8())
    /**
     * Waits until a request with this method and path is recorded.
     */
    private fun sent(method: String, path: String) = waitUntil { Backend.take(method, path) != null }

    @Test
    fun storyboardShotsGenerateComposeSaveShareClose() {
        Backend.on("POST", "/api/ai/video-studio/script", """{"title":"雪茶","shots":[{"scene":"山","dialogue":"一","duration":4},{"scene":"水","dialogue":"二"}]}""")
        Backend.on("POST", "/api/ai/video-studio/job", """{"data":{"jobId":"job12345678","shots":[{"id":"s1"},{"id":"s2"}]}}""")
        val a = open()
        val s = studio(a)
        s.tree().filterIsInstance<EditText>().first { it.hint.startsWith("用一句话") }.setText("昆仑雪茶")
        (s.withText("国风")[0].parent.parent as View).performClick()
        // Clicks the 30s, landscape 16:9 and BGM on chips. Together with the style card they fill
        // the script request.
        for (chip in listOf("30s", "横版 16:9", "BGM 开")) s.withText(chip)[0].performClick()
        s.withText("✔ 生成分镜")[0].performClick()
        waitUntil { s.withText("水").any { it.isShown } }
        val script = body("POST", "/api/ai/video-studio/script")
        // The 国风 style card is sent as guofeng. Topic, duration and aspect are sent as chosen.
        assertEquals("昆仑雪茶|guofeng|30|16:9|需要配音或口播；需要字幕", listOf("topic", "style", "durationSec", "aspect", "extra").joinToString("|") { script.getString(it) })
        // The test only clicked generate storyboard, yet a job is also created after the script
        // reply arrives.
        assertEquals("Bearer $token", Backend.take("POST", "/api/ai/video-studio/job")!!.getHeader("Authorization"))

        // edit, reorder, add, delete
        s.withText("山").first { it is EditText }.setText("雪山")
        // The shots are edited to read 雪山 for the first, which is then moved down so 水 leads. A
        // third shot is added and removed with the third ✕, leaving 水, 雪山.
        s.withText("↓")[0].performClick()
        s.withText("＋ 新增镜头")[0].performClick()
        s.withText("✕")[2].performClick()
        Backend.on("PUT", "$job/shots", """{"data":{"shots":[{"id":"s2"},{"id":"s1"}]}}""")
        Backend.on("POST", "$job/images", """{"success":true}""")
        // Generating all images also PUTs the edited shots, and the PUT body lists them in their
        // new order.
        s.withText("🖼 全部生成图片")[0].performClick()
        sent("POST", "$job/images")
        val shots = body("PUT", "$job/shots").getJSONArray("shots")
        assertEquals("水,雪山", (0 until shots.length()).joinToString(",") { shots.getJSONObject(it).getString("scene") })
        Backend.on("POST", "/api/ai/video-studio/shot/s2/image", """{"success":true}""")
        // The first single-shot image button belongs to s2, which is first after the reorder.
        s.withText("🖼 生成图片")[0].performClick()
        sent("POST", "/api/ai/video-studio/shot/s2/image")

        // A finished job reply with two done shots. The studio picks it up and shows image
        // progress as 已生图 2/2.
        Backend.on("GET", job, """{"data":{"status":"done","videoUrl":"https://media.example/v/film.mp4","shots":[
            {"index":0,"id":"s2","imageUrl":"https://media.example/i/1.png","videoUrl":"https://media.example/v/1.mp4","status":"done"},
            {"index":1,"id":"s1","imageUrl":"https://media.example/i/2.png","videoUrl":"https://media.example/v/2.mp4","status":"done"}]}}""")
        waitUntil { s.withText("已生图 2/2").isNotEmpty() }
        // Switching to step ③ shows video progress from the same reply at once, without waiting.
        s.withText("③ 生成")[0].performClick()
        assertTrue(s.withText("已生成视频 2/2").isNotEmpty())
        Backend.on("POST", "$job/videos", """{"success":true}""")
        s.withText("🎬 全部生成视频")[0].performClick()
        sent("POST", "$job/videos")
        Backend.on("POST", "/api/ai/video-studio/shot/s1/video", """{"success":true}""")
        // The second redo button belongs to s1, the second shot in the job reply.
        s.withText("↻ 重做视频")[1].performClick()
        sent("POST", "/api/ai/video-studio/shot/s1/video")
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        s.withText("▶ 预览")[0].performClick()
        // The preview overlay is added as the last child of the content frame, and closing it
        // detaches it.
        val preview = content.getChildAt(content.childCount - 1)
        assertEquals(1, preview.tree().filterIsInstance<VideoView>().size)
        preview.withText("✕ 关闭")[0].performClick()
        assertTrue(preview.parent == null)

        s.withText("④ 成品")[0].performClick()
        assertTrue(s.withText("成片已就绪，可播放 / 保存 / 分享。").isNotEmpty())
        Backend.on("POST", "$job/compose", """{"success":true}""")
        s.withText("🎞 合成成片")[0].performClick()
        sent("POST", "$job/compose")
        // The film bytes 4, 5 are served at the videoUrl path.
        Backend.on("GET", "/v/film.mp4", MockResponse().setBody(Buffer().write(byteArrayOf(4, 5))))
        val film = java.io.ByteArrayOutputStream()
        // Registering an output stream for the video Uri with id 1 captures what the save writes
        // to the gallery.
        shadowOf(a.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), film)
        s.withText("💾 保存到相册")[0].performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        assertEquals(listOf<Byte>(4, 5), film.toByteArray().toList())
        // The last insert puts the video under Movies/青禾工坊 through RELATIVE_PATH.
        assertEquals("Movies/青禾工坊", shadowOf(a.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        s.withText("🔗 分享")[0].performClick()
        // Sharing goes through a chooser, and the wrapped intent's text ends with the film URL.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://media.example/v/film.mp4"))

        s.withText("‹ 返回")[0].performClick()
        // Back removes the studio panel and finishes the activity.
        assertTrue(s.parent == null && a.isFinishing)
    }

    @Test
    fun anEmptyStoryboardStaysOnTheIdeaStepAndCreatesNoJob() {
        Backend.on("POST", "/api/ai/video-studio/script", """{"shots":[]}""")
        val s = studio(open())
        s.withText("✔ 生成分镜")[0].performClick()
        // With the topic empty, generating only shows a prompt toast.
        assertEquals("请输入主题或产品描述", ShadowToast.getTextOfLatestToast())
        s.tree().filterIsInstance<EditText>().first { it.hint.startsWith("用一句话") }.setText("雪茶")
        s.withText("✔ 生成分镜")[0].performClick()
        waitUntil { s.withText("分镜为空，请调整描述后重试").isNotEmpty() }
        // An empty shot list keeps the generate button visible, and no job is created.
        assertTrue(s.withText("✔ 生成分镜")[0].isShown && Backend.take("POST", "/api/ai/video-studio/job") == null)
    }

    @Test
    fun modelSettingsLoadSaveAndClear() {
        Backend.on("GET", "/api/user/video-model-options", """{"data":{
            "lang":[{"provider":"deepseek","name":"DeepSeek","baseUrl":"https://ds.example","models":["deepseek-chat","deepseek-r1"]}],
            "image":[{"provider":"wanx","name":"万相","baseUrl":"https://wx.example","models":["wanx-v1"]}],
            "video":[{"provider":"kling","name":"可灵","baseUrl":"https://kl.example","models":["kling-1","kling-2"]}]}}""")
        Backend.on("GET", "/api/user/video-model-config", """{"data":{"langProvider":"deepseek","langModel":"deepseek-r1",
            "videoProvider":"kling","videoModel":"kling-2","hasVideoKey":true,"videoKeyMask":"sk-***9"}}""")
        Backend.on("PUT", "/api/user/video-model-config", """{"success":true}""")
        val a = open()
        studio(a).withText("⚙ 模型设置")[0].performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val panel = d.window!!.decorView
        // The video key field shows the saved mask as its hint once the config has loaded.
        waitUntil { panel.tree().any { it is EditText && it.hint == "已配置：sk-***9（留空不改）" } }
        val spinners = panel.tree().filterIsInstance<Spinner>()
        // The spinners are preselected from the saved config for language and video. The image
        // spinners show the first option, 万相 and wanx-v1, because no image choice is saved.
        assertEquals(listOf("DeepSeek", "deepseek-r1", "万相", "wanx-v1", "可灵", "kling-2"), spinners.map { it.selectedItem.toString() })
        panel.tree().filterIsInstance<EditText>().first { it.hint == "语言大模型 API Key" }.setText("sk-lang")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已保存" && !d.isShowing }
        val saved = body("PUT", "/api/user/video-model-config")
        // langBaseUrl comes from the chosen provider's option. The untyped video key is sent as an
        // empty string.
        assertEquals("deepseek|https://ds.example|deepseek-r1|sk-lang|wanx-v1|kling|kling-2|",
            listOf("langProvider", "langBaseUrl", "langModel", "langKey", "imageModel", "videoProvider", "videoModel", "videoKey").joinToString("|") { saved.getString(it) })

        studio(a).withText("⚙ 模型设置")[0].performClick()
        val d2 = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        waitUntil { d2.window!!.decorView.tree().any { it is Spinner } }
        // The neutral button sends __CLEAR__ for all three keys and sends no provider fields.
        d2.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已清除 Key" }
        val cleared = body("PUT", "/api/user/video-model-config")
        assertEquals("__CLEAR__|__CLEAR__|__CLEAR__|false", "${cleared.getString("langKey")}|${cleared.getString("imageKey")}|${cleared.getString("videoKey")}|${cleared.has("langProvider")}")
        assertEquals("Bearer $token", Backend.take("PUT", "/api/user/video-model-config")!!.getHeader("Authorization"))
    }

    @Test
    fun modelSettingsThatFailedToLoadAreNotSaved() {
        // The options request fails with status 500, yet the dialog still builds its spinners.
        Backend.on("GET", "/api/user/video-model-options", "busy", 500)
        val a = open()
        studio(a).withText("⚙ 模型设置")[0].performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        waitUntil { d.window!!.decorView.tree().any { it is Spinner } }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "保存失败" }
        // A failed load must not lead to a PUT of the config.
        assertNull(Backend.take("PUT", "/api/user/video-model-config"))
    }
}
