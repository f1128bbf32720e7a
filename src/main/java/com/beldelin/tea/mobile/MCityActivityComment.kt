package com.beldelin.tea.mobile

import org.json.JSONObject

// ---------- 操作 ----------
internal suspend fun MCityActivity.comment(p: JSONObject, t: String) { val r = runCatching { ImApi.postComment(token, p.optString("id"), t) }.getOrNull(); toast(if (r?.optBoolean("success", false) == true) "已评论" else r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "评论失败"); loadPosts() }
