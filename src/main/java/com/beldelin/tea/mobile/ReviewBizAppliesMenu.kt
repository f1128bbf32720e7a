/*
 * Delegates straight to the activity's reviewBizApplies with no extra steps.
 */
package com.beldelin.tea.mobile

internal suspend fun com.beldelin.tea.mobile.MCityActivity.reviewBizAppliesMenu() {
    reviewBizApplies()
}
