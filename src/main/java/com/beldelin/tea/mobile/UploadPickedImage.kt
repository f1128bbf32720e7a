/*
 * Reads a picked image, uploads it, and stores the resulting URL in one of three apply fields,
 * chosen by k, on the UI thread.
 */
package com.beldelin.tea.mobile

import android.net.Uri

suspend fun MCityActivity.uploadPickedImage(uri: Uri, k: String) {
    val d = readUri(uri)
    if (d == null || d.first.isEmpty()) {
        toast("读取失败")
        return
    }
    val o = runCatching {
        ImApi.uploadBytes(token, d.first, "biz_${System.currentTimeMillis()}.jpg", d.second)
    }.getOrNull()
    val data = o?.optJSONObject("data")
    var url = data?.optString("url").orEmpty()
    // Relative paths from the server are made absolute
    if (url.startsWith("/")) url = "https://api.example" + url
    // This runs even after a failed upload, so the chosen field is then set to a blank URL.
    runOnUiThread {
        // Any k other than "license" or "banner" falls through to applyVenue.
        when (k) {
            "license" -> applyLicense = url
            "banner" -> applyBanner = url
            else -> applyVenue = url
        }
        toast(
            if (url.isBlank()) {
                "上传失败"
            } else {
                "已上传"
            },
        )
    }
}
