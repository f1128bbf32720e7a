/*
 * Transcribes a message's voice content by delegating directly to transcribeVoice.
 */
package com.beldelin.tea.mobile

internal suspend fun MessageActivity.transcribeMessageVoice(msg: MessageActivity.Msg) {
    transcribeVoice(msg)
}
