/*
 * Sends JSON requests through one shared OkHttp client to a fixed base address plus the given
 * path, adding a Bearer header when a token is passed. Both generic calls block on the IO
 * dispatcher and return the response body parsed as a JSONObject. The two login helpers only build
 * the request body and delegate to postJson.
 */
package com.beldelin.tea.mobile

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 基于 OkHttp 的极简 JSON HTTP 客户端 */
object Api {

    /**
     * One client is shared by every call, so connections are pooled. A connect or read that stalls
     * past 20 seconds makes execute throw an IOException out of the caller's suspend function.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    /** POST JSON，可选 Bearer token，返回解析后的 JSONObject */
    suspend fun postJson(path: String, body: JSONObject, token: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("https://server.example" + path)
                .post(body.toString().toRequestBody(json))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                // A missing body becomes an empty object. A body that isn't valid JSON makes the
                // constructor throw JSONException. The status code is not consulted, so the result
                // depends on the body alone.
                JSONObject(text)
            }
        }

    /** GET JSON，可选 Bearer token */
    suspend fun getJson(path: String, token: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("https://server.example" + path)
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            client.newCall(req).execute().use { resp ->
                JSONObject(resp.body?.string() ?: "{}")
            }
        }

    /** 账号密码登录 → POST /api/auth/login */
    suspend fun accountLogin(account: String, password: String): JSONObject =
        postJson("/api/auth/login", JSONObject().apply {
            put("account", account)
            put("password", password)
        })

    /** QQ 原生登录换 token → POST /api/auth/qq/native */
    suspend fun qqNativeLogin(qqOpenId: String, qqAccessToken: String): JSONObject =
        postJson("/api/auth/qq/native", JSONObject().apply {
            put("qqOpenId", qqOpenId)
            put("qqAccessToken", qqAccessToken)
            put("qqAppId", "YOUR_QQ_APP_ID")
        })
}
