/*
 * Takes the picked city's code and name and launches pickDistrict, passing the province name
 * forward.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.launch

class CityPickCallback(private val activity: MSettingsActivity, private val pName: String): (String, String) -> Unit {
    override fun invoke(cCode: String, cName: String) {
        activity.scope.launch { pickDistrict(activity, cCode, pName, cName) }
    }
}
