package com.beldelin.tea.mobile

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.tea.TeaApi
import okhttp3.Request
import org.json.JSONObject

/**
 * Guards the AI actions: an action runs only when the user has configured a model of its type,
 * a language model (ImApi.llmConfig) or, for "video", a video model (the video-model config that
 * VideoModelSettings edits). Otherwise the 需要模型配置 prompt offers MLlmActivity.
 */
class LlmConfigManager private constructor() {
    @Volatile private var llm: JSONObject? = null
    @Volatile private var video: JSONObject? = null

    /** Blocking: run it off the main thread. A failed request counts as not configured. */
    fun loadConfigSync(token: String) {
        llm = runCatching { llmConfigCall(token).optJSONObject("data") }.getOrNull()
        video = runCatching {
            val req = Request.Builder().url(TeaApi.BASE + "/api/user/video-model-config")
                .header("Authorization", "Bearer $token").build()
            ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }.optJSONObject("data")
        }.getOrNull()
    }

    fun isConfigured(type: String?): Boolean =
        if (type == "video") video?.optBoolean("hasVideoKey", false) == true
        else llm?.optBoolean("hasKey", false) == true

    /** Loads the config on a worker thread, then runs [onConfigured] or shows the prompt on the UI thread. */
    fun checkAndRun(activity: AppCompatActivity, type: String? = null, onConfigured: Runnable) {
        val token = activity.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).getString("***", "") ?: ""
        Thread(LoadConfigRunnable(this, activity, token, onConfigured, type)).start()
    }

    companion object {
        @Volatile private var instance: LlmConfigManager? = null

        /** One manager for the app; it keeps no context. */
        fun getInstance(context: Context): LlmConfigManager =
            instance ?: synchronized(this) { instance ?: LlmConfigManager().also { instance = it } }
    }
}
