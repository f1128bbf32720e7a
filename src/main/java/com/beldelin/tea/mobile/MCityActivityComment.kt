package com.beldelin.tea.mobile

import org.json.JSONObject

// ---------- 操作 ----------
internal suspend fun MCityActivity.comment(p: JSONObject, t: String) { runCatching { ImApi.postComment(token, p.optString("id"), t) }; toast("已评论"); loadPosts() }
