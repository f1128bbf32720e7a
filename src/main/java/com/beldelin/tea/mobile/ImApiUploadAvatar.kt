package com.beldelin.tea.mobile

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/user/avatar, multipart file part; replies {success, avatarUrl}. avatarRemove DELETEs the same path. */
internal fun uploadAvatarCall(token: String, bytes: ByteArray, filename: String, mime: String): JSONObject {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", filename, bytes.toRequestBody(mime.toMediaType()))
        .build()
    val req = Request.Builder()
        .url("https://api.service.example/api/user/avatar")
        .post(body)
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
