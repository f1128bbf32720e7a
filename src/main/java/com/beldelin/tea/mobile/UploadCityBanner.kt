/*
 * Reads an image from a Uri, uploads its bytes, then saves the returned URL as the city banner.
 * Each stage stops with its own toast on failure, and only a successful save reloads the banner.
 */
package com.beldelin.tea.mobile

import android.net.Uri

suspend fun MCityActivity.uploadCityBanner(uri: Uri) {
    val d = readUri(uri)
    if (d == null || d.first.isEmpty()) {
        toast("读取失败")
        return
    }
    // Any exception becomes null, which leaves url empty and ends in the upload-failure toast.
    val o = runCatching {
        ImApi.uploadBytes(token, d.first, "city_${System.currentTimeMillis()}.jpg", d.second, true)
    }.getOrNull()
    val data = o?.optJSONObject("data")
    var url = data?.optString("url").orEmpty()
    // Relative paths from the server are made absolute
    if (url.startsWith("/")) url = "https://api.example" + url
    if (url.isBlank()) {
        toast("上传失败")
        return
    }
    val r = runCatching { ImApi.cityBanner(token, cityId, url) }.getOrNull()
    // A missing success flag counts as failure. The server's error text is shown when it is
    // non-blank.
    if (r?.optBoolean("success") == true) {
        toast("已上传城市地标图")
        loadBanner(url)
    } else {
        toast(r?.optString("error").orEmpty().ifBlank { "保存失败" })
    }
}
