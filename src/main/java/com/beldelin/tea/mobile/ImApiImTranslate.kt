package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** IM 翻译 POST /api/im/translate {text,srcLang,tgtLang} */
internal fun imTranslateCall(token: String, text: String, srcLang: String, tgtLang: String): JSONObject {
    val body = JSONObject().put("text", text).put("srcLang", srcLang).put("tgtLang", tgtLang)
    val req = Request.Builder()
        .url("https://api.service.example/api/im/translate")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
