/*
 * Posts city news with the selected shop reference and reloads posts on success.
 */
package com.beldelin.tea.mobile

import kotlin.jvm.internal.Ref

internal suspend fun com.beldelin.tea.mobile.MCityActivity.postCityNews(title: String, c: String, refShop: Ref.ObjectRef<String>) {
    val r = kotlin.runCatching { ImApi.cityNewPost(token, cityId, title, c, refShop.element) }
    // A thrown request gives null json, which is reported as failure.
    val json = r.getOrNull()
    if (json != null && json.optBoolean("success", false)) { toast("已发布"); loadPosts() }
    else toast(json?.optString("error", "失败") ?: "失败")
}
