/*
 * Submits a business application from the activity's apply fields and reloads shops only on
 * success.
 */
package com.beldelin.tea.mobile

internal suspend fun MCityActivity.bizApply() {
    val r = try { ImApi.bizApply(token, cityId, applyShopName, applyBizDesc, applyLegalRep, applyPhone, applyAddress, applyLicense, applyBanner, applyVenue) } catch (_: Throwable) { null }
    if (r?.optBoolean("success", false) == true) { toast("已提交入驻申请，等待商事管理员审核"); loadShops() } else toast(r?.optString("error", "失败") ?: "失败")
}
