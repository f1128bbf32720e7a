/*
 * Saves a message's media by delegating directly to saveMediaOnce.
 */
package com.beldelin.tea.mobile

internal suspend fun MessageActivity.saveMediaFromMessage(msg: MessageActivity.Msg) {
    saveMediaOnce(msg)
}
