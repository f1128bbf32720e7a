package com.beldelin.tea.mobile

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

/**
 * 身份密钥：ECDSA P-256 密钥对。私钥（PKCS#8）用助记词派生的密钥 AES-GCM 加密后托管到服务端（encKey），
 * 公钥以 PEM 绑定；签名 = SHA256withECDSA，base64。
 */
object IdentityCrypto {

    class Identity(val pkcs8: ByteArray, val pubPem: String, val encKey: String)

    /** 新建密钥对，私钥用 [mnemonic] 加密待托管。 */
    fun create(mnemonic: String): Identity {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        val pkcs8 = kp.private.encoded
        return Identity(pkcs8, pem(kp.public.encoded), encryptPkcs8(pkcs8, mnemonic))
    }

    fun encryptPkcs8(pkcs8: ByteArray, mnemonic: String): String =
        TeaKeys.encryptShard(escrowKey(mnemonic), pkcs8)

    /** 助记词与托管私钥不同源时抛出异常。 */
    fun decryptPkcs8(encKey: String, mnemonic: String): ByteArray =
        TeaKeys.decryptShard(escrowKey(mnemonic), encKey)
            ?: throw IllegalArgumentException("助记词与托管私钥不匹配")

    fun signPkcs8(pkcs8: ByteArray, content: String): String {
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(content.toByteArray(Charsets.UTF_8))
        }.sign()
        return TeaKeys.b64Encode(sig)
    }

    fun signWithMnemonic(encKey: String, mnemonic: String, content: String): String =
        signPkcs8(decryptPkcs8(encKey, mnemonic), content)

    private fun escrowKey(mnemonic: String): ByteArray =
        TeaKeys.hmacSha512("tea:identity:escrow".toByteArray(Charsets.UTF_8), Bip39.mnemonicToSeed(mnemonic, ""))
            .copyOfRange(0, 32)

    private fun pem(spki: ByteArray): String =
        "-----BEGIN PUBLIC KEY-----\n" + TeaKeys.b64Encode(spki).chunked(64).joinToString("\n") +
            "\n-----END PUBLIC KEY-----"
}
