package com.beldelin.tea.mobile

import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/** POST /api/space/upload, multipart: tab and the file part. */
internal fun spaceUploadCall(token: String, tab: String, file: RequestBody, filename: String): JSONObject {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("tab", tab)
        .addFormDataPart("file", filename, file)
        .build()
    val req = Request.Builder()
        .url("https://api.host.example/api/space/upload")
        .post(body)
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
