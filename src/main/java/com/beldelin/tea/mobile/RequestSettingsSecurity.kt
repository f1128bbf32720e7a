/*
 * Passes the activity token, real name and ID hash to ImApi.settingsSecurity and returns its JSON
 * result directly.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

suspend fun requestSettingsSecurity(activity: MSettingsActivity, realName: String, idHash: String): JSONObject =
    ImApi.settingsSecurity(activity.token(), realName, idHash)
