/*
 * Keeps the identity key bytes and the mnemonic encrypted with SecureStorage under
 * filesDir/tea_identity. ensurePkcs8 prefers the stored key; otherwise it fetches an encrypted key
 * from ImApi, decrypts it with the mnemonic and caches the result. Every storage and network
 * failure is swallowed and becomes null or an empty string.
 */
package com.beldelin.tea.mobile

import android.content.Context

object LocalIdentity {

    /**
     * The directory is created on every call so that writes have their parent directory.
     */
    private fun dir(ctx: Context): java.io.File {
        val d = java.io.File(ctx.filesDir, "tea_identity")
        d.mkdirs()
        return d
    }

    private fun p8(ctx: Context): java.io.File = java.io.File(dir(ctx), "pkcs8.der")

    private fun mn(ctx: Context): java.io.File = java.io.File(dir(ctx), "mnemonic.txt")

    /**
     * Each write is caught separately, so a failed key write does not stop the mnemonic write, and
     * a null pkcs8 keeps any existing key file.
     */
    fun save(ctx: Context, pkcs8: ByteArray?, mnemonic: String) {
        try {
            if (pkcs8 != null) {
                SecureStorage.encryptToFile(p8(ctx), pkcs8, ctx)
            }
        } catch (_: Throwable) {
        }
        try {
            SecureStorage.encryptTextToFile(mn(ctx), mnemonic, ctx)
        } catch (_: Throwable) {
        }
    }

    fun loadPkcs8(ctx: Context): ByteArray? = try {
        SecureStorage.decryptFromFile(p8(ctx), ctx)
    } catch (_: Throwable) {
        null
    }

    suspend fun ensurePkcs8(ctx: Context, token: String): ByteArray? {
        // An empty stored array counts as missing.
        loadPkcs8(ctx)?.takeIf { it.isNotEmpty() }?.let { return it }
        val mnemonic = loadMnemonic(ctx)
        if (mnemonic.isBlank()) return null
        val resp = try { ImApi.identityKeyGet(token) } catch (_: Throwable) { null }
        val encKey = resp?.optJSONObject("data")?.optString("encKey", "").orEmpty()
        if (encKey.isBlank()) return null
        val der = try {
            IdentityCrypto.decryptPkcs8(encKey, mnemonic)
        } catch (_: Throwable) {
            return null
        }
        // 拿到後落盤，下次免再向伺服器取。
        try { SecureStorage.encryptToFile(p8(ctx), der, ctx) } catch (_: Throwable) {}
        return der
    }

    private fun prefs(ctx: Context): android.content.SharedPreferences =
        ctx.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)

    /**
     * The preference value wins when it is non-blank and is returned untrimmed; the encrypted file
     * is the fallback, and its value is trimmed.
     */
    fun loadMnemonic(ctx: Context): String {
        // 雙軌尋之：偏好（主）＋ 加密檔（副）。取其有者。
        try {
            prefs(ctx).getString("local_mnemonic", "")
                ?.takeIf { it.trim().isNotEmpty() }?.let { return it }
        } catch (_: Throwable) {
        }
        return try {
            SecureStorage.decryptTextFromFile(mn(ctx), ctx)?.trim().orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }
}
