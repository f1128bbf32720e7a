/*
 * Lists the regions under a province code and offers them as a city choice.
 */
package com.beldelin.tea.mobile

suspend fun pickCity(activity: MSettingsActivity, pCode: String, pName: String) {
    val c = activity.regionList(pCode)
    activity.pickOne(c, "选择市", CityPickCallback(activity, pName))
}
