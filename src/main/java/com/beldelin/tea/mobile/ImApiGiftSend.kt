/*
 * Sends a gift to a receiver within a channel in one blocking POST, and returns the server's JSON
 * reply.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/gifts/send {productId,receiverUid,channelId,channelType}。 */
internal fun giftSendCall(token: String, productId: String, receiverUid: String, channelId: String, channelType: Int): JSONObject {
    // channelType is sent as a JSON number, and the other three fields as strings.
    val body = JSONObject()
        .put("productId", productId)
        .put("receiverUid", receiverUid)
        .put("channelId", channelId)
        .put("channelType", channelType)
    val req = Request.Builder()
        .url("https://api.chat-service.example/api/gifts/send")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // A body-less reply becomes an empty object. Non-JSON text throws JSONException.
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
