package com.beldelin.tea.mobile

suspend fun loadTickets(activity: MTicketsActivity) {
    // Swallows any exception from load, so callers never see a failure.
    runCatching { activity.load() }
}
