/*
 * Sends the user's idea to the LLM endpoint as a two-message chat, with a system prompt and then
 * the idea. The call runs on the IO dispatcher, and any exception becomes a null result. The main
 * thread then re-enables the button and shows either the generated text or an error.
 */
package com.beldelin.tea.mobile

import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

/** AI 创作辅助：把"想法"丢给 LLM 生成可发布文案。 */
internal suspend fun MCommunityActivity.generateAiText(idea: String, btn: android.widget.Button, outView: TextView) {
    val msgs = JSONArray()
    msgs.put(JSONObject().apply {
        put("role", "system"); put("content",
            "你是社区文案创作助手。根据用户想法创作一段适合发布在社交社区的中文文案，" +
            "语气自然有温度，可用 emoji，一般 100-300 字（用户有要求按用户要求）。只输出文案本身。")
    })
    msgs.put(JSONObject().apply { put("role", "user"); put("content", idea) })
    val r = runCatching {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            ImApi.llmChatCustom(token(), msgs)
        }
    }.getOrNull()
    // Uses the first non-blank value among text, data.text and data.content. A null or empty reply
    // becomes "" and takes the error branch.
    val text = r?.optString("text")?.takeIf { it.isNotBlank() }
        ?: r?.optJSONObject("data")?.optString("text")?.takeIf { it.isNotBlank() }
        ?: r?.optJSONObject("data")?.optString("content")
        ?: ""
    runOnUiThread {
        btn.isEnabled = true; btn.text = "✨ 开始 AI 创作"
        if (text.isBlank()) {
            // The error text falls back from error to message, then to a fixed failure string.
            val err = r?.optString("error")?.takeIf { it.isNotBlank() }
                ?: r?.optString("message")?.takeIf { it.isNotBlank() } ?: "生成失败"
            outView.text = "❌ $err"; outView.setTextColor(0xFFDC2626.toInt())
        } else {
            outView.text = text.trim(); outView.setTextColor(0xFF111827.toInt())
            // 截断到 maxLen 后存入 tag
            outView.tag = text.trim().take(maxLen)
        }
    }
}
