/*
 * Resolves an address through the geocode endpoint with an authorized GET and returns the reply as
 * a JSONObject.
 */
package com.beldelin.tea.mobile

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal suspend fun amapGeocodeCall(addr: String, token: String): JSONObject {
    // URL-encoding stops & or spaces in the address from breaking the query.
    val enc = URLEncoder.encode(addr, "UTF-8")
    val request = Request.Builder()
        .url("https://api.service.example/api/tea/amap/geocode?addr=$enc")
        .header("Authorization", "Bearer $token")
        .build()
    return ImApi.client.newCall(request).execute().use {
        JSONObject(it.body?.string() ?: "{}")
    }
}
