/*
 * Suspending entry point that only delegates to the activity's publish().
 */
package com.beldelin.tea.mobile

internal suspend fun MCommunityActivity.publishPost() {
    publish()
}
