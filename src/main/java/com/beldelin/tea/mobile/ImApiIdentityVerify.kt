/*
 * Asks the server to verify a signature over a challenge, using a blocking POST.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 校验签名 POST /api/tea/identity/verify {challenge,signature} */
internal fun identityVerifyCall(token: String, challenge: String, signature: String): JSONObject {
    // Only challenge and signature are sent. The account is taken from the bearer token.
    val body = JSONObject().put("challenge", challenge).put("signature", signature)
    val req = Request.Builder()
        .url("https://service.example/api/tea/identity/verify")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
