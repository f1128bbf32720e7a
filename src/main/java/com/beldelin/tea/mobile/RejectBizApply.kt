package com.beldelin.tea.mobile

/**
 * Rejection is the same bizApprove call with the approve flag false.
 */
internal suspend fun MCityActivity.rejectBizApply(tuid: String) {
    @Suppress("TooGenericExceptionCaught")
    runCatching { ImApi.bizApprove(token, cityId, tuid, false) }
    toast("已拒绝")
}
