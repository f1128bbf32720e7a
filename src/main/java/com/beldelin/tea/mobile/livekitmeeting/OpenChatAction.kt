/*
 * No-argument callback that opens the activity's chat.
 */
package com.beldelin.tea.mobile.livekitmeeting

class OpenChatAction(
    private val activity: LiveKitMeetingActivity
) : () -> Unit { override fun invoke() { activity.openChat() } }
