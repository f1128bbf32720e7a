/*
 * Registers an account by phone, password and code, with an optional refCode. It posts the fields
 * as JSON and returns the server's JSON reply.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun registerByPhoneCall(phone: String, password: String, code: String, refCode: String): JSONObject =
    withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because execute blocks the thread. An absent response body
        // becomes an empty object.
        ImApi.client.newCall(
            Request.Builder()
                .url("https://api.service.example/api/auth/register")
                .post(JSONObject().apply {
                    put("phone", phone)
                    put("password", password)
                    put("code", code)
                    // When refCode is blank, the key is left out of the body, so the server never
                    // receives an empty or whitespace-only value for it.
                    if (refCode.isNotBlank()) put("refCode", refCode)
                }.toString().toRequestBody(ImApi.json))
                .build()
        ).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }
