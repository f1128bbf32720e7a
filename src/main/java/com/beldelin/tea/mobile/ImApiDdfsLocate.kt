/*
 * Returns the server's locate reply for rootHash as parsed JSON, without any status check.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import org.json.JSONObject

/** GET /api/tea/ddfs/locate?rootHash=：存有该存证分片的节点。 */
internal fun ddfsLocateCall(token: String, rootHash: String): JSONObject {
    val req = Request.Builder()
        .url("https://service.example/api/tea/ddfs/locate?rootHash=" + Uri.encode(rootHash))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
