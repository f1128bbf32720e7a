package com.beldelin.tea.mobile

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/im/upload, multipart file part (as the meeting screen uploads); replies data.url, which
 * callers complete against https://api.example when relative. persistent adds persistent=1.
 */
internal fun uploadBytesCall(token: String, bytes: ByteArray, filename: String, mime: String, persistent: Boolean): JSONObject {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", filename, bytes.toRequestBody(mime.toMediaType()))
        .apply { if (persistent) addFormDataPart("persistent", "1") }
        .build()
    val req = Request.Builder()
        .url("https://api.example/api/im/upload")
        .post(body)
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
