/*
 * Binds an identity public key by posting it together with a challenge and a signature.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 绑定身份公钥 POST /api/tea/identity/bind {publicKey,challenge,signature} */
internal fun identityBindCall(token: String, publicKey: String, challenge: String, signature: String): JSONObject {
    // All three values are sent as the strings given. Key format and signature encoding are up to
    // the caller.
    val body = JSONObject().put("publicKey", publicKey).put("challenge", challenge).put("signature", signature)
    val req = Request.Builder()
        .url("https://service.example/api/tea/identity/bind")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
