/*
 * Posts the payload to settingsProfileSave using the current token, returning the JSON response.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MSettingsActivity.saveSimpRequest(payload: JSONObject): JSONObject =
        ImApi.settingsProfileSave(token(), payload)
