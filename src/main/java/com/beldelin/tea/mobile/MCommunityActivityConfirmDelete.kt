/*
 * Deletes the post by its "id" on the IO dispatcher, then calls load(); runCatching drops any
 * delete failure, so the reload still happens.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MCommunityActivity.confirmDeleteAndReload(p: JSONObject) {
    runCatching { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { ImApi.teaPostDelete(token(), p.optString("id")) } }
    load()
}
