/*
 * Sends the payload with the current token to settingsProfileSave and returns its JSON reply.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

internal suspend fun MSettingsActivity.saveRegionRequest(payload: JSONObject): JSONObject =
        ImApi.settingsProfileSave(token(), payload)
