/*
 * Publishes a record's metadata and its slice list in one blocking POST, and returns the reply
 * JSON.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** POST /api/tea/ddfs/publish：发布存证 {rootHash,size,sliceCount,replicas,slices}。 */
internal fun ddfsPublishCall(token: String, rootHash: String, size: Long, sliceCount: Int, replicas: Int, slices: JSONArray): JSONObject {
    // slices is embedded as a nested JSON array, not as a string. size is put as a Long.
    val body = JSONObject()
        .put("rootHash", rootHash)
        .put("size", size)
        .put("sliceCount", sliceCount)
        .put("replicas", replicas)
        .put("slices", slices)
    val req = Request.Builder()
        .url("https://service.example/api/tea/ddfs/publish")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // Status codes are not checked, so error replies come back parsed just like successes.
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
