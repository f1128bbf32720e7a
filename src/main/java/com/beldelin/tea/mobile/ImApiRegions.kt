/*
 * Lists regions, or the children of a parent code, through an unauthenticated GET that returns
 * JSON.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun regionsCall(parentCode: String): JSONObject =
    withContext(Dispatchers.IO) {
        // A blank parent code asks for the top-level regions
        val q = if (parentCode.isNotBlank()) "?parentCode=" + parentCode else ""
        // For example, parentCode "11" requests /api/regions?parentCode=11, while a blank value
        // requests /api/regions.
        ImApi.client.newCall(
            Request.Builder().url("https://api.service.example/api/regions" + q).build()
        ).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }
