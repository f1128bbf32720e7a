/*
 * Passes token() and the given JSON body to ImApi.settingsProfileSave, returning its reply.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

suspend fun MSettingsActivity.settingsSaveCall(body: JSONObject): JSONObject =
    ImApi.settingsProfileSave(token(), body)
