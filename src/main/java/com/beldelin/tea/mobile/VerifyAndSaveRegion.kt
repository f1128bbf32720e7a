/*
 * Hands the joined address string to the activity's requireVerifiedThenSaveRegion and does nothing
 * else.
 */
package com.beldelin.tea.mobile

suspend fun verifyAndSaveRegion(activity: MSettingsActivity, full: String) {
    activity.requireVerifiedThenSaveRegion(full)
}
