/*
 * Adds a product through ImApi, toasts the outcome and reloads shops whether or not it succeeded.
 */
package com.beldelin.tea.mobile

import android.widget.EditText

internal suspend fun MCityActivity.addProduct(n: String, p: Double, eStock: EditText, eReward: EditText) {
    // Empty or non-numeric stock and reward text is sent as 0.
    val r = try { ImApi.bizProductAdd(token, cityId, n, p, eStock.text.toString().toIntOrNull() ?: 0, eReward.text.toString().toIntOrNull() ?: 0) } catch (_: Throwable) { null }
    toast(if (r?.optBoolean("success", false) == true) "已上架" else (r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "失败"))
    loadShops()
}
