/*
 * Passes token() to ImApi.avatarRemove and returns its JSON reply as is.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

suspend fun MSettingsActivity.avatarRemoveCall(): JSONObject =
    ImApi.avatarRemove(token())
