/*
 * Approves a business application for this city, toasts the result, then reloads the application
 * list on the IO dispatcher.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MCityActivity.approveBizApply(tuid: String) {
    val r: JSONObject? = runCatching { ImApi.bizApprove(token, cityId, tuid, true) }.getOrNull()
    // A thrown error becomes null, so it gets the generic failure text, as does an empty error
    // message.
    toast(if (r?.optBoolean("success") == true) "已通过" else (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"))
    // 重新获取申请列表
    @Suppress("TooGenericExceptionCaught")
    try {
        withContext(Dispatchers.IO) { loadBizApplies() }
    } catch (e: Throwable) {}
}
