/*
 * Passes token() with the old and new password to ImApi.resetPassword, returning its reply.
 */
package com.beldelin.tea.mobile

import org.json.JSONObject

suspend fun MSettingsActivity.changePwdCall(oldPwd: String, newPwd: String): JSONObject =
    ImApi.resetPassword(token(), oldPwd, newPwd)
