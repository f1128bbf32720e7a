/*
 * Acknowledges one stored slice with a blocking POST that pairs rootHash with sliceIdx.
 */
package com.beldelin.tea.mobile

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/tea/ddfs/received：本节点已存下分片 {rootHash,sliceIdx}。 */
internal fun ddfsReceivedCall(token: String, rootHash: String, sliceIdx: Int): JSONObject {
    // sliceIdx is sent as a JSON number, and rootHash as a string.
    val body = JSONObject()
        .put("rootHash", rootHash)
        .put("sliceIdx", sliceIdx)
    val req = Request.Builder()
        .url("https://service.example/api/tea/ddfs/received")
        .post(body.toString().toRequestBody(ImApi.json))
        .header("Authorization", "Bearer $token")
        .build()
    // use releases the connection once the body has been read.
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
