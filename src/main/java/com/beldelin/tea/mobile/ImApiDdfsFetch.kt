/*
 * Blocking GET that retrieves a stored record by its root hash.
 */
package com.beldelin.tea.mobile

import android.net.Uri
import okhttp3.Request
import org.json.JSONObject

/** GET /api/tea/ddfs/fetch?rootHash=：取回存证。 */
internal fun ddfsFetchCall(token: String, rootHash: String): JSONObject {
    val req = Request.Builder()
        .url("https://service.example/api/tea/ddfs/fetch?rootHash=" + Uri.encode(rootHash))
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
}
