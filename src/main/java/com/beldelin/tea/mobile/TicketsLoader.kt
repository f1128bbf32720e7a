/*
 * Calls load on the ticket activity and discards its result and any exception.
 */
package com.beldelin.tea.mobile

import com.beldelin.tea.mobile.farm.FarmTicketActivity

suspend fun loadTickets(activity: FarmTicketActivity) {
    runCatching { activity.load() }
}
