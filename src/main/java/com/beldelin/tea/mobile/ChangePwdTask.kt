/*
 * Runs changePwdCall on the IO dispatcher, catching any exception, and reports the result in a
 * toast.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MSettingsActivity.changePwdTask(oldPwd: String, newPwd: String) {
    val r = runCatching {
        withContext(Dispatchers.IO) { changePwdCall(oldPwd, newPwd) }
    }
    // A thrown exception or a missing or false success field counts as failure. An empty error
    // string falls back to the default message.
    val ok = r.getOrNull()?.optBoolean("success", false) == true
    if (ok) toast("✅ 密码已修改")
    else toast("⚠ " + (r.getOrNull()?.optString("error")?.takeIf { it.isNotEmpty() } ?: "修改失败"))
}
