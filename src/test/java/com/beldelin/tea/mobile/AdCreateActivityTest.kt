/*
 * Drives AdCreateActivity under Robolectric against a mock backend. Each test stubs JSON answers
 * by method and path, opens the screen, clicks its views and waits for the UI. It then reads the
 * recorded requests to check bodies and headers. One test covers the full path: image pick, script
 * rewrite, generation, a status poll, and saving into the media store. The others cover a missing
 * model, a refused generation, and a direct video URL followed by a failed task.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import com.beldelin.tea.mobile.fix.R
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The AI ad video screen (AdCreateActivity's own form under the video studio). */
@RunWith(RobolectricTestRunner::class)
class AdCreateActivityTest {
    /**
     * A fixed fake token; the tests check that it comes back in the Bearer header.
     */
    private val token = "eyJ" + "a".repeat(60)
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        // Writes the token and a user with uid 7 to the app's preference file; commit finishes the
        // write before the activity opens.
        ctx.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", token).putString("auth_user", """{"uid":"7"}""").commit()
    }

    /**
     * setup takes the activity through create, start and resume.
     */
    private fun open() = Robolectric.buildActivity(AdCreateActivity::class.java).setup().get()
    /**
     * Stubs both configuration checks; the flags become hasKey and hasVideoKey in the answers.
     */
    private fun configured(llm: Boolean, video: Boolean) {
        Backend.on("GET", "/api/tea/llm/config", """{"success":true,"data":{"hasKey":$llm}}""")
        Backend.on("GET", "/api/user/video-model-config", """{"success":true,"data":{"hasVideoKey":$video}}""")
    }

    @Test
    fun pickExpandGeneratePollPreviewAndSave() {
        configured(llm = true, video = true)
        Backend.on("POST", "/api/ai/optimize-ad-script", """{"success":true,"data":{"content":"雪山清泉，一杯好茶"}}""")
        Backend.on("POST", "/api/ai/generate-ad-video", """{"success":true,"data":{"taskId":"t9"}}""")
        // The task reports completed on its first poll, with a url whose path /v/ad.mp4 is stubbed
        // next with three bytes.
        Backend.on("GET", "/api/tasks/t9/status", """{"task":{"status":"completed","result":{"url":"https://media.example/v/ad.mp4"}}}""")
        Backend.on("GET", "/v/ad.mp4", MockResponse().setBody(Buffer().write(byteArrayOf(1, 2, 3))))
        val a = open()

        a.findViewById<View>(R.id.adPickImg).performClick()
        // The pick button must start a gallery pick that expects a result.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val img = Uri.parse("content://gallery.example/tea/5")
        // Serves bytes 9, 8, 7 for the picked content uri, so the activity can read the image.
        shadowOf(a.contentResolver).registerInputStreamSupplier(img) { byteArrayOf(9, 8, 7).inputStream() }
        // Hands the uri back as if the user had chosen it.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(img))
        assertEquals("📷 已选择图片", a.findViewById<TextView>(R.id.adPickImg).text.toString())

        a.findViewById<EditText>(R.id.adInput).setText("好茶")
        a.findViewById<View>(R.id.adOptBtn).performClick()
        // The rewrite is asynchronous, so the test waits until the field holds the server's text.
        waitUntil { a.findViewById<EditText>(R.id.adInput).text.toString() == "雪山清泉，一杯好茶" }
        val opt = JSONObject(Backend.take("POST", "/api/ai/optimize-ad-script")!!.body.readUtf8())
        // The user's input is sent as the content of the second message and ends that text.
        assertTrue(opt.getJSONArray("messages").getJSONObject(1).getString("content").endsWith("好茶"))

        // Selects 16:9, which the request body must carry as aspect.
        a.findViewById<View>(R.id.adAspect169).performClick()
        a.findViewById<View>(R.id.adGenBtn).performClick()
        // A longer wait, since generation also polls the task status.
        waitUntil(timeoutMs = 8000) { a.findViewById<View>(R.id.adResultCard).visibility == View.VISIBLE }
        val gen = Backend.take("POST", "/api/ai/generate-ad-video")!!
        assertEquals("Bearer $token", gen.getHeader("Authorization"))
        val body = JSONObject(gen.body.readUtf8())
        assertEquals("雪山清泉，一杯好茶", body.getString("prompt"))
        assertEquals("16:9", body.getString("aspect"))
        // The test never picks a style, so "realistic" is the screen's default.
        assertEquals("realistic", body.getString("style"))
        // The picked bytes must be sent as Base64 without line breaks.
        assertEquals(Base64.encodeToString(byteArrayOf(9, 8, 7), Base64.NO_WRAP), body.getString("image"))
        assertEquals("Bearer $token", Backend.take("GET", "/api/tasks/t9/status")!!.getHeader("Authorization"))
        assertEquals("✅ 视频生成完成", a.findViewById<TextView>(R.id.adStatus).text.toString())
        // After completion the progress view is hidden and generation is enabled again.
        assertEquals(View.GONE, a.findViewById<View>(R.id.adProgress).visibility)
        assertTrue(a.findViewById<View>(R.id.adGenBtn).isEnabled)

        val file = java.io.ByteArrayOutputStream()
        // Registers a stream for id 1 in the video collection, the uri the first insert is
        // expected to return, so the saved bytes land in file.
        shadowOf(a.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), file)
        a.findViewById<View>(R.id.adSaveBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "✅ 视频已保存到 Movies/AdVideos" }
        val saved = shadowOf(a.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, saved.uri)
        // The video must be saved under Movies/AdVideos through RELATIVE_PATH.
        assertEquals("Movies/AdVideos", saved.contentValues.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        // The saved file must hold exactly the three bytes served for ad.mp4.
        assertEquals(listOf<Byte>(1, 2, 3), file.toByteArray().toList())
    }

    @Test
    fun withoutAModelThePromptShowsAndNothingIsSent() {
        // Without model keys, generation must stop before sending any request.
        configured(llm = false, video = false)
        val a = open()
        a.findViewById<EditText>(R.id.adInput).setText("好茶")
        a.findViewById<View>(R.id.adGenBtn).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("需要模型配置", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The positive button must lead to the model settings screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the queued main-looper tasks so the started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MLlmActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // take returns null because no generate request was made.
        assertNull(Backend.take("POST", "/api/ai/generate-ad-video"))
        assertTrue(a.findViewById<View>(R.id.adGenBtn).isEnabled)
    }

    @Test
    fun aRefusedGenerateShowsTheErrorAndFreesTheButton() {
        configured(llm = true, video = true)
        // A refusal with an error text, which must reach the user in a toast.
        Backend.on("POST", "/api/ai/generate-ad-video", """{"success":false,"error":"余额不足"}""")
        val a = open()
        a.findViewById<EditText>(R.id.adInput).setText("好茶")
        a.findViewById<View>(R.id.adGenBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "❌ 余额不足" }
        assertTrue(a.findViewById<View>(R.id.adGenBtn).isEnabled)
        // After a refusal no status is polled: no recorded path starts with /api/tasks/.
        assertTrue(Backend.requests().none { it.requestUrl?.encodedPath?.startsWith("/api/tasks/") == true })
    }

    @Test
    fun aDirectVideoUrlPlaysAndAFailedTaskStopsPolling() {
        configured(llm = true, video = true)
        // A videoUrl in the answer shows the result directly, with no task to poll.
        Backend.on("POST", "/api/ai/generate-ad-video", """{"success":true,"data":{"videoUrl":"https://media.example/v/ad.mp4"}}""")
        val a = open()
        a.findViewById<EditText>(R.id.adInput).setText("好茶")
        a.findViewById<View>(R.id.adGenBtn).performClick()
        waitUntil { a.findViewById<View>(R.id.adResultCard).visibility == View.VISIBLE }
        assertEquals("✅ 视频生成完成", a.findViewById<TextView>(R.id.adStatus).text.toString())
        assertTrue(a.findViewById<View>(R.id.adGenBtn).isEnabled)

        // A second run on the same screen, with a task that fails on its first status check.
        Backend.on("POST", "/api/ai/generate-ad-video", """{"success":true,"data":{"taskId":"t4"}}""")
        Backend.on("GET", "/api/tasks/t4/status", """{"task":{"status":"failed"}}""")
        a.findViewById<View>(R.id.adGenBtn).performClick()
        // The failed status must end polling with a failure message and re-enable the button.
        waitUntil(timeoutMs = 8000) { a.findViewById<TextView>(R.id.adStatus).text.toString() == "❌ 视频生成失败" }
        assertTrue(a.findViewById<View>(R.id.adGenBtn).isEnabled)
    }
}
