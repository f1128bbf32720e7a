/*
 * Delegates directly to loadInvite and suspends until it finishes.
 */
package com.beldelin.tea.mobile

suspend fun MCityActivity.loadInviteOnCreate() {
    loadInvite()
}
