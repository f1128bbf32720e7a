/*
 * Returns ImApi's business application list for this city and token.
 */
package com.beldelin.tea.mobile

internal suspend fun MCityActivity.loadBizApplies() = ImApi.bizApplies(token, cityId)
