/*
 * Sends the trimmed shop name, phone and intro field values to ImApi.bizShopUpdate for the current
 * city, then toasts the outcome.
 */
package com.beldelin.tea.mobile

import android.widget.EditText

internal suspend fun MCityActivity.saveShop(
    name: EditText,
    phone: EditText,
    intro: EditText
) {
    // Any exception yields null, which shows the fallback failure text.
    val r = runCatching {
        ImApi.bizShopUpdate(
            token,
            cityId,
            name.text.toString().trim(),
            phone.text.toString().trim(),
            intro.text.toString().trim()
        )
    }.getOrNull()
    toast(if (r?.optBoolean("success", false) == true) "已保存" else (r?.optString("error")
        ?: "失败"))
}
