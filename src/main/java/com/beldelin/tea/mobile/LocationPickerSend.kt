/*
 * Sends a picked location, passing a fixed label twice when addr is blank.
 */
package com.beldelin.tea.mobile

internal suspend fun MessageActivity.sendPickedLocation(lng: Double, lat: Double, addr: String) {
    sendLocation(lng, lat, addr.ifBlank {
        "地图位置"
    }, addr.ifBlank {
        "地图位置"
    })
}
