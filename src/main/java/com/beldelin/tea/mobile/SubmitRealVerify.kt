package com.beldelin.tea.mobile

import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MSettingsActivity.submitRealVerify(realName: String, idNumber: String, onVerified: (() -> Unit)?) {
    // Only the SHA-256 hex digest of the ID number is submitted
    val hash = MessageDigest.getInstance("SHA-256").digest(idNumber.toByteArray())
    val idHash = hash.joinToString("") { "%02x".format(it) }
    // Any thrown exception becomes null; it and a response without "error" show the fallback text.
    val resp = runCatching {
        withContext(Dispatchers.IO) {
            requestSettingsSecurity(this@submitRealVerify, realName, idHash)
        }
    }.getOrNull()
    if (resp?.optBoolean("success", false) == true) {
        showRealIdCard(realName, idNumber)
        onVerified?.invoke()
    } else {
        toast("⚠ ${resp?.optString("error")?.takeIf { it.isNotEmpty() } ?: "提交失败"}")
    }
}
