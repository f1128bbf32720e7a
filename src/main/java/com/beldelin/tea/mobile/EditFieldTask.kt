/*
 * Saves one profile field as a single-key JSON body through settingsSaveCall on the IO dispatcher,
 * then shows a toast with the result.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun MSettingsActivity.editFieldTask(key: String, value: String) {
    val body = JSONObject().apply { put(key, value) }
    val r = runCatching {
        withContext(Dispatchers.IO) { settingsSaveCall(body) }
    }
    if (r.getOrNull()?.optBoolean("success", false) == true) {
        // loadProfile runs only after a successful save, and its failures are swallowed so the
        // success toast stays.
        toast("✅ 已保存"); runCatching { loadProfile() }
    } else {
        toast("⚠ " + (r.getOrNull()?.optString("error")?.takeIf { it.isNotEmpty() } ?: "保存失败"))
    }
}
