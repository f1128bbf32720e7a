/*
 * Lists news for one industry with a bearer-token GET on the IO dispatcher, parsing the reply into
 * a JSONObject.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET /api/tea/news?industry=xxx */
suspend fun newsListCall(industry: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("https://backend.example/api/tea/news?industry=${android.net.Uri.encode(industry)}")
        .header("Authorization", "Bearer $token")
        .build()
    ImApi.client.newCall(req).execute().use { resp ->
        JSONObject(resp.body?.string() ?: "{}")
    }
}
