/*
 * Turns a product description or a picked image into an ad video. The user can have a server
 * expand a typed slogan into a 15-second script, start a video job, watch the result in a
 * VideoView and save it to the shared Movies collection. Click listeners set in onCreate route to
 * doOptimize, doGenerate and doSave. Optimize and generate first pass their work as a callback
 * through LlmConfigManager.checkAndRun. A job's video comes back either directly or as a task id,
 * which pollTask checks once a second on a background thread. That thread shares videoUrl and the
 * volatile pollingActive flag with the UI thread.
 */
package com.beldelin.tea.mobile

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.card.MaterialCardView
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.media.VideoModelSettings
import com.beldelin.tea.mobile.media.VideoStudio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Delegating CoroutineScope to a Main-dispatcher scope makes every bare launch in this class start
 * on the UI thread. Blocking network calls must therefore switch to Dispatchers.IO explicitly, as
 * doOptimize and doSave do.
 */
class AdCreateActivity : AppCompatActivity(), CoroutineScope by CoroutineScope(Dispatchers.Main) {

    private var adBack: TextView? = null
    private var adImgPreview: ImageView? = null
    private var adPickImg: TextView? = null
    /**
     * Set only in onActivityResult. doGenerate accepts the input when either the prompt text or
     * this Uri is present.
     */
    private var imageUri: Uri? = null
    internal var adInput: EditText? = null
    /**
     * Assigned in onCreate, so getAspect must not run before onCreate or it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adAspectGroup: RadioGroup
    private lateinit var adAspect916: RadioButton
    private lateinit var adAspect169: RadioButton
    private lateinit var adAspect11: RadioButton
    private var adStyleSel: Spinner? = null
    internal var adGenBtn: Button? = null
    internal var adProgress: LinearLayout? = null
    internal var adProgressText: TextView? = null
    internal var adStatus: TextView? = null
    internal var adResultCard: MaterialCardView? = null
    internal var adVideoView: VideoView? = null
    private var adSaveBtn: Button? = null
    internal var adOptBtn: Button? = null

    @Volatile
    internal var pollingActive = false
    /**
     * An empty value means there is nothing to save; doSave checks this before downloading.
     */
    internal var videoUrl = ""

    /**
     * Spinner entries. Index 0 is selected first, so "realistic" is the default style.
     */
    private val styles = listOf("realistic", "anime")

    /**
     * Checks the buttons in order. Anything other than 9:16 or 16:9, including nothing checked,
     * yields "1:1".
     */
    private fun getAspect(): String {
        return when {
            adAspect916.isChecked -> "9:16"
            adAspect169.isChecked -> "16:9"
            else -> "1:1"
        }
    }

    /**
     * Request code 101 must match the check in onActivityResult, or the picked image is ignored.
     */
    internal fun pickImage() {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            startActivityForResult(intent, 101)
        } catch (_: Exception) {
            Toast.makeText(this, "无打开图片选择器", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the prompt, aspect, style and the picked product image (base64, when there is one) to
     * the ad-video endpoint; sendGenerate reads the answer and polls a returned task.
     */
    private suspend fun generateVideo(aspect: String, style: String, prompt: String) {
        val token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", null) ?: ""
        val reqBody = JSONObject().apply {
            put("prompt", prompt); put("aspect", aspect); put("style", style)
            val bytes = imageUri?.let { u -> withContext(Dispatchers.IO) { runCatching { contentResolver.openInputStream(u)?.use { it.readBytes() } }.getOrNull() } }
            if (bytes != null) put("image", Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
        val request = Request.Builder()
            .url("https://api.example/api/ai/generate-ad-video")
            .header("Authorization", "Bearer $token")
            .post(reqBody.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()
        sendGenerate(request)
    }

    /** Shows the finished video at videoUrl in the result card, plays it and frees the button. */
    private fun showResult() {
        adProgress?.visibility = View.GONE
        adResultCard?.visibility = View.VISIBLE
        adVideoView?.apply {
            setVideoPath(videoUrl)
            val mc = MediaController(this@AdCreateActivity)
            mc.setAnchorView(this)
            setMediaController(mc)
            start()
        }
        adStatus?.apply { text = "✅ 视频生成完成"; visibility = View.VISIBLE }
        adGenBtn?.isEnabled = true
    }

    /**
     * Runs on a plain Thread for at most 600 one-second rounds, about ten minutes. Each round
     * rereads the token and sends a GET for the task status. The task object is taken from "task"
     * or else "data". Any of the statuses completed, success or done with a non-empty URL ends the
     * loop and shows the video.
     */
    internal fun pollTask(taskId: String) {
        Thread {
            for (i in 0 until 600) {
                // The flag is checked before each sleep. After onDestroy clears it, the thread
                // exits within about one round, without touching any views.
                if (!pollingActive) return@Thread
                try { Thread.sleep(1000) } catch (_: Exception) {}
                val prefs = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
                val token = prefs.getString("***", null) ?: ""

                val client = OkHttpClient()
                val req = Request.Builder()
                    .url("https://api.example/api/tasks/$taskId/status")
                    .header("Authorization", "Bearer $token")
                    .build()

                try {
                client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string() ?: "{}"
                    val json = JSONObject(body)
                    val task = json.optJSONObject("task") ?: json.optJSONObject("data")

                    task?.let {
                        val status = it.optString("status", "")
                        if (status == "failed") {
                            runOnUiThread {
                                adStatus?.apply { text = "❌ 视频生成失败"; visibility = View.VISIBLE }
                                adProgress?.visibility = View.GONE
                                adGenBtn?.isEnabled = true
                            }
                            return@Thread
                        }
                        if (status == "completed" || status == "success" || status == "done") {
                            val result = it.optJSONObject("result")
                            val url = result?.optString("videoUrl", "") ?: ""
                            // The URL falls back from result.videoUrl to result.url. For example,
                            // {"result":{"url":"v.mp4"}} gives an empty url and url2 "v.mp4".
                            val url2 = if (url.isEmpty()) result?.optString("url", "") ?: "" else url
                            // A finished status with no URL in either field does not stop the
                            // loop; polling continues.
                            if (url2.isNotEmpty()) {
                                videoUrl = url2
                                // Views may only be changed on the UI thread, so every view update
                                // from this worker thread goes through runOnUiThread.
                                runOnUiThread { showResult() }
                                // Returning here skips the timeout message below.
                                return@Thread
                            }
                        }
                    }
                }
                } catch (_: Exception) {}
            }
            // Reached only after all 600 rounds pass without a URL. An early exit on a cleared
            // flag returns before this point.
            runOnUiThread {
                adStatus?.apply { text = "❌ 视频生成超时，请稍后查看"; visibility = View.VISIBLE }
                adProgress?.visibility = View.GONE
                adGenBtn?.isEnabled = true
            }
        }.start()
    }

    /**
     * Sends the request on the IO dispatcher, then reads the generate response on the main
     * thread. If success is false, it shows the server error. Otherwise it takes data.videoUrl as
     * a direct result, or data.taskId as a job to poll.
     */
    private suspend fun sendGenerate(request: Request) {
        try {
            withContext(Dispatchers.IO) { OkHttpClient().newCall(request).execute().use { it.body?.string() ?: "{}" } }.let { body ->
                val json = JSONObject(body)
                // optBoolean returns false when the key is missing, so a response without
                // "success" is treated as a failure.
                if (!json.optBoolean("success")) {
                    val err = json.optString("error", "生成失败")
                    Toast.makeText(this, "❌ $err", Toast.LENGTH_SHORT).show()
                    adGenBtn?.isEnabled = true
                } else {
                    // Check if task or direct result
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        val url = data.optString("videoUrl")
                        val taskId = data.optString("taskId")
                        if (url?.isNotEmpty() == true) {
                            // Direct result
                            videoUrl = url
                            showResult()
                        } else if (taskId?.isNotEmpty() == true) {
                            // pollTask is called inside this let, so polling starts only when
                            // adProgressText was found in the layout.
                            adProgressText?.let {
                                it.text = "视频生成中，请稍候..."
                                pollTask(taskId)
                            }
                        } else {
                            Toast.makeText(this, "❌ 生成失败", Toast.LENGTH_SHORT).show()
                            adGenBtn?.isEnabled = true
                            adProgress?.visibility = View.GONE
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "❌ 调用失败: ${e.message}", Toast.LENGTH_SHORT).show()
            adGenBtn?.isEnabled = true
            adProgress?.visibility = View.GONE
        }
    }

    /**
     * Requires text or an image. The actual launch then runs as the "video" callback of
     * checkAndRun.
     */
    fun doGenerate() {
        val prompt = adInput?.text?.toString() ?: ""
        if (prompt.isEmpty() && imageUri == null) {
            Toast.makeText(this, "请输入产品描述或上传产品图", Toast.LENGTH_SHORT).show()
            return
        }

        // ── LLM 配置拦截 ──
        val llm = LlmConfigManager.getInstance(this)
        llm.checkAndRun(this, "video") {
            doGenerateLaunch()
        }
    }

    fun doGenerateLaunch() {
        // Set before any request so that a poll started by this run keeps looping until it
        // finishes or onDestroy clears the flag.
        pollingActive = true

        val prompt = adInput?.text?.toString() ?: ""

        // The button stays disabled until a success, failure or timeout path re-enables it.
        adGenBtn?.isEnabled = false
        adProgress?.visibility = View.VISIBLE
        adProgressText?.text = "正在优化视频脚本..."
        adResultCard?.visibility = View.GONE

        // Aspect, style and prompt are read here on the main thread, before the coroutine starts.
        val aspect = getAspect()
        // Falls back to "realistic" when the spinner has no selection.
        val style = adStyleSel?.selectedItem?.toString() ?: "realistic"
        launch {
            generateVideo(aspect, style, prompt)
        }
    }

    /**
     * Unlike doGenerate, this needs typed text; an image alone is not enough. It sends a
     * system-plus-user message pair and writes the returned script back into the input field.
     */
    fun doOptimize() {
        val prompt = adInput?.text?.toString() ?: ""
        if (prompt.isEmpty()) {
            Toast.makeText(this, "请输入广告词", Toast.LENGTH_SHORT).show()
            return
        }

        // ── LLM 配置拦截 ──
        val llm = LlmConfigManager.getInstance(this)
        llm.checkAndRun(this) {
            // Every outcome below, whether success, empty result or exception, re-enables this
            // button on the UI thread.
            adOptBtn?.isEnabled = false
            launch {
                val prefs = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
                val token = prefs.getString("***", null) ?: ""

                val reqBody = JSONObject().apply {
                    put("messages", JSONArray().apply {
                        put(JSONObject().apply {
                            put("role", "system")
                            put("content", "你是一个广告视频脚本专家。用户会给你一句广告词，你需要将其扩展为一个完整的15秒广告视频脚本。脚本应包含：场景描述、画面内容、文字标语、背景音乐建议。只输出脚本内容，不要解释。")
                        })
                        put(JSONObject().apply {
                            put("role", "user")
                            put("content", "请把这句广告词优化为一个15秒视频脚本：$prompt")
                        })
                    })
                }

                val request = Request.Builder()
                    .url("https://api.example/api/ai/optimize-ad-script")
                    .header("Authorization", "Bearer $token")
                    .post(reqBody.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                    .build()

                // execute() blocks, so the request runs on the IO dispatcher rather than the Main
                // scope the coroutine started in.
                withContext(Dispatchers.IO) {
                    try {
                        OkHttpClient().newCall(request).execute().use { resp ->
                            val body = resp.body?.string() ?: "{}"
                            val json = JSONObject(body)

                            // The first non-empty value wins, in this order: data.content (only
                            // when success is true), choices[0].message.content, then the
                            // top-level content, text, result and narrative. For example,
                            // {"choices":[{"message":{"content":"S"}}]} with no success flag
                            // yields "S".
                            var content: String? = null
                            if (json.optBoolean("success")) {
                                // A null fallback keeps a missing key null, so the isNullOrEmpty
                                // checks fall through to the next source.
                                content = json.optJSONObject("data")?.optString("content", null)
                            }
                            if (content.isNullOrEmpty()) {
                                content = json.optJSONArray("choices")?.optJSONObject(0)
                                    ?.optJSONObject("message")?.optString("content", null)
                            }
                            if (content.isNullOrEmpty()) content = json.optString("content", null)
                            if (content.isNullOrEmpty()) content = json.optString("text", null)
                            if (content.isNullOrEmpty()) content = json.optString("result", null)
                            if (content.isNullOrEmpty()) content = json.optString("narrative", null)

                            if (!content.isNullOrEmpty()) {
                                runOnUiThread {
                                    // Replaces the prompt, so the next doGenerate sends the
                                    // optimized script.
                                    adInput?.setText(content)
                                    Toast.makeText(this@AdCreateActivity, "✅ 脚本已优化，请检查后点击「生成广告视频」", Toast.LENGTH_SHORT).show()
                                    adOptBtn?.isEnabled = true
                                }
                            } else {
                                runOnUiThread {
                                    Toast.makeText(this@AdCreateActivity, "❌ 未能获取优化结果", Toast.LENGTH_SHORT).show()
                                    adOptBtn?.isEnabled = true
                                }
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this@AdCreateActivity, "❌ 调用失败: ${e.message}", Toast.LENGTH_SHORT).show()
                            adOptBtn?.isEnabled = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads the whole video into memory on the IO dispatcher, then writes it through
     * MediaStore.
     */
    fun doSave() {
        if (videoUrl.isEmpty()) { Toast.makeText(this, "没有可保存的视频", Toast.LENGTH_SHORT).show(); return }

        launch(Dispatchers.IO) {
            try {
            val request = Request.Builder().url(videoUrl).build()
            OkHttpClient().newCall(request).execute().use { resp ->
                check(resp.isSuccessful) { "HTTP ${resp.code}" }
                var bytes: ByteArray? = null
                resp.body?.let { b -> bytes = b.bytes() }
                bytes?.let { bs ->
                    val filename = "ad_video_${System.currentTimeMillis()}.mp4"
                    val cv = ContentValues().apply {
                        put(MediaStore.Video.Media.DISPLAY_NAME, filename)
                        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                        // RELATIVE_PATH exists only from Android 10 (API 29); older versions get
                        // no subfolder value.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/AdVideos")
                        }
                    }
                    // insert may return null. In that case out is null and the failure toast is
                    // shown.
                    val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                    val out = uri?.let { contentResolver.openOutputStream(it) }
                    out?.use { o -> o.write(bs); o.flush() }
                    // out keeps its non-null reference after use closes the stream, so this check
                    // still tells whether a stream was opened.
                    if (out != null) {
                        runOnUiThread {
                            Toast.makeText(this@AdCreateActivity, "✅ 视频已保存到 Movies/AdVideos", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@AdCreateActivity, "❌ 保存失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@AdCreateActivity, "❌ 保存失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Only a successful result for request 101 that carries a Uri updates the image state and
     * preview. A cancelled pick leaves any earlier image in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            data.data?.let { uri ->
                imageUri = uri
                adImgPreview?.setImageURI(uri)
                adPickImg?.text = "📷 已选择图片"
            }
        }
    }

    /**
     * setContentView must come before the findViewById calls. VideoStudio.attach runs before the
     * views are bound, and VideoModelSettings.attach runs after all listeners are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_create)
        VideoStudio.attach(this)
        adBack = findViewById(R.id.adBack)
        adImgPreview = findViewById(R.id.adImgPreview)
        adPickImg = findViewById(R.id.adPickImg)
        adInput = findViewById(R.id.adInput)
        adAspectGroup = findViewById(R.id.adAspectGroup)
        adAspect916 = findViewById(R.id.adAspect916)
        adAspect169 = findViewById(R.id.adAspect169)
        adAspect11 = findViewById(R.id.adAspect11)
        adStyleSel = findViewById(R.id.adStyleSel)
        adGenBtn = findViewById(R.id.adGenBtn)
        adProgress = findViewById(R.id.adProgress)
        adProgressText = findViewById(R.id.adProgressText)
        adStatus = findViewById(R.id.adStatus)
        adResultCard = findViewById(R.id.adResultCard)
        adVideoView = findViewById(R.id.adVideoView)
        adSaveBtn = findViewById(R.id.adSaveBtn)
        adOptBtn = findViewById(R.id.adOptBtn)

        // 样式选择
        val styleAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, styles)
        styleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        adStyleSel?.adapter = styleAdapter

        // 返回
        adBack?.setOnClickListener { finish() }

        // 选择图片
        adPickImg?.setOnClickListener {
            pickImage()
        }

        // AI 优化脚本
        adOptBtn?.setOnClickListener {
            doOptimize()
        }

        // 生成广告视频
        adGenBtn?.setOnClickListener {
            doGenerate()
        }

        // 保存视频
        adSaveBtn?.setOnClickListener {
            doSave()
        }

        VideoModelSettings.attach(this)
    }

    override fun onDestroy() {
        // Clearing the flag lets a running pollTask thread exit at its next check instead of
        // updating views of a destroyed activity.
        pollingActive = false
        cancel()
        super.onDestroy()
    }

    companion object {
    }
}
