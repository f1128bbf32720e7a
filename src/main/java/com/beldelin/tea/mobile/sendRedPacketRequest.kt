/*
 * Posts a red-packet request to its own endpoint with the caller's split settings, putting the
 * value of PayPwd.getLastPassword() under paypass, then parses the JSON reply.
 */
package com.beldelin.tea.mobile

import com.beldelin.tea.mobile.media.PayPwd
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun sendRedPacketCall(
    token: String,
    channelId: String,
    channelType: Int,
    totalDiamonds: Int,
    count: Int,
    mode: String,
    note: String?
): JSONObject {
    val body = JSONObject()
    body.put("channelId", channelId)
    body.put("channelType", channelType)
    body.put("totalDiamonds", totalDiamonds)
    body.put("count", count)
    body.put("mode", mode)
    // Android's JSONObject.put removes the key when given null, so a null note is left out of the
    // body.
    body.put("note", note)
    body.put("paypass", PayPwd.getLastPassword())
    val req = Request.Builder()
        .url("https://im-backend.example/api/im/red-packets")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { resp ->
        val text = resp.body?.string() ?: "{}"
        return JSONObject(text)
    }
}
