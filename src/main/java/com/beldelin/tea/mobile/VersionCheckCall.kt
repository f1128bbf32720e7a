/*
 * Calls ImApi.versionCheck with no token and returns its JSON reply unchanged.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

suspend fun MSettingsActivity.versionCheckCall(): JSONObject =
    ImApi.versionCheck()
