/*
 * Sends the agent application body with the activity's token and turns the JSON reply into a
 * single toast.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

/**
 * 提交代理申请：调用 ImApi.agentApplyObj，按返回的 success 字段提示结果。
 * 请求失败或无返回时提示“提交失败”，否则优先显示服务端返回的 error。
 */
suspend fun submitAgentApply(activity: HomeActivity, body: JSONObject) {
    val ok = runCatching { ImApi.agentApplyObj(activity.token, body) }.getOrNull()
    if (ok?.optBoolean("success", false) == true) {
        activity.toast("已提交代理申请")
    } else {
        // A blank error string is treated as absent.
        val err = ok?.optString("error")?.takeIf { it.isNotEmpty() }
        activity.toast(err ?: "提交失败")
    }
}
