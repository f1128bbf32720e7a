/*
 * Delegates directly to loadMembers and suspends until it finishes.
 */
package com.beldelin.tea.mobile

suspend fun MCityActivity.loadMembersOnCreate() {
    loadMembers()
}
