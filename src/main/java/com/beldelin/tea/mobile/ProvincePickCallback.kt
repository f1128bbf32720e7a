/*
 * Start of the region chain: a picked province's code and name launch pickCity in a coroutine.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.launch

class ProvincePickCallback(private val activity: MSettingsActivity): (String, String) -> Unit {
    override fun invoke(pCode: String, pName: String) {
        activity.scope.launch { pickCity(activity, pCode, pName) }
    }
}
