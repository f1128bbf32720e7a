/*
 * Callback with no arguments that opens the activity's member list each time it runs.
 */
package com.beldelin.tea.mobile.livekitmeeting

internal class ShowMoreOpenMembers(private val activity: LiveKitMeetingActivity) : () -> Unit {
    override fun invoke() {
activity.openMembers()
    }
}
