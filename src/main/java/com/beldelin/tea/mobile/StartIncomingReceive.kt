package com.beldelin.tea.mobile

import kotlinx.coroutines.CoroutineScope

suspend fun CallActivity.startIncomingReceive(scope: CoroutineScope) { // Runs the receive loop for an incoming call
    // Suspends for as long as receiveLoop runs; scope is passed through unchanged.
    scope.receiveLoop()
}
