/*
 * Lists regions under the city code for a district choice whose callback opens the address detail
 * dialog.
 */
package com.beldelin.tea.mobile

// ---------- 地区选择：省→市→区→地址细节 ----------
suspend fun pickDistrict(activity: MSettingsActivity, cCode: String, pName: String, cName: String) {
    val d = activity.regionList(cCode)
    activity.pickOne(d, "选择区/县", AddressDetailCallback(activity, pName, cName))
}
