/*
 * Stores a key blob on the server with a blocking POST and returns the parsed reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 托管密钥 POST /api/tea/identity/key {encKey}，与 GET 同路径同字段 */
internal fun identityKeyPutCall(token: String, encPublicKey: String): JSONObject {
    // The encPublicKey argument is sent under the encKey field, the same name the GET reads back.
    val body = JSONObject().put("encKey", encPublicKey)
    val req = Request.Builder()
        .url("https://service.example/api/tea/identity/key")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
