/*
 * Runs receiveLoop as an extension on the signal scope the caller passes in.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.CoroutineScope

// 受信ループ開始
internal suspend fun CallActivity.startReceiving(sigScope: CoroutineScope) {
    sigScope.receiveLoop()
}
