/*
 * Derives the identity key pair from a mnemonic, escrows the private key, and signs with it.
 * create builds the scalar, the PKCS#8 and the PEM public key in one pass. decryptPkcs8 recovers
 * the key from encKey using the same mnemonic, and signWithMnemonic chains decryption and signing.
 * The object keeps no state between calls.
 */
package com.beldelin.tea.mobile

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec

/**
 * 身份密钥：由助记词确定性派生的 ECDSA P-256 密钥对（同一助记词 → 同一密钥）。
 * 私钥（PKCS#8）用助记词派生的密钥 AES-GCM 加密后托管到服务端（encKey），公钥以 PEM 绑定；
 * 签名 = SHA256withECDSA，base64。
 */
object IdentityCrypto {

    class Identity(val pkcs8: ByteArray, val pubPem: String, val encKey: String)

    /** 由 [mnemonic] 派生密钥对（私钥 d = HMAC(seed) mod (n-1) + 1，公钥 d·G），私钥用助记词加密待托管。 */
    fun create(mnemonic: String): Identity {
        val spec = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        val seed = Bip39.mnemonicToSeed(mnemonic, "")
        /**
         * This label differs from the one in escrowKey, so the signing scalar and the escrow key
         * come from one seed but never coincide.
         */
        val h = TeaKeys.hmacSha512("tea:identity:ec".toByteArray(Charsets.UTF_8), seed)
        /**
         * Reducing mod n-1 and then adding one keeps d in 1..n-1, so d is never zero. An HMAC
         * value that is a multiple of n-1 gives d = 1.
         */
        val d = BigInteger(1, h).mod(spec.order.subtract(BigInteger.ONE)).add(BigInteger.ONE)
        val kf = KeyFactory.getInstance("EC")
        val pkcs8 = kf.generatePrivate(ECPrivateKeySpec(d, spec)).encoded
        /**
         * The public point is computed locally by multiply. encoded yields X.509
         * SubjectPublicKeyInfo bytes, which pem wraps.
         */
        val pub = kf.generatePublic(ECPublicKeySpec(multiply(spec, d), spec)).encoded
        return Identity(pkcs8, pem(pub), encryptPkcs8(pkcs8, mnemonic))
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
        // The JCA ECDSA output is DER-encoded (r, s), so its length varies.
        return TeaKeys.b64Encode(sig)
    }

    fun signWithMnemonic(encKey: String, mnemonic: String, content: String): String =
        signPkcs8(decryptPkcs8(encKey, mnemonic), content)

    private fun escrowKey(mnemonic: String): ByteArray =
        TeaKeys.hmacSha512("tea:identity:escrow".toByteArray(Charsets.UTF_8), Bip39.mnemonicToSeed(mnemonic, ""))
            .copyOfRange(0, 32)

    /** k·G on the curve of [spec], affine double-and-add. */
    private fun multiply(spec: ECParameterSpec, k: BigInteger): ECPoint {
        val p = (spec.curve.field as ECFieldFp).p
        var r = ECPoint.POINT_INFINITY
        var g = spec.generator
        // Bits are read from least significant upward, with g holding 2^i·G. For k = 6 (binary
        // 110): bit 0 is clear and g becomes 2G; bit 1 is set, so r = 2G and g = 4G; bit 2 is set,
        // so r = 6G.
        for (i in 0 until k.bitLength()) {
            if (k.testBit(i)) r = add(r, g, p, spec.curve.a)
            g = add(g, g, p, spec.curve.a)
        }
        return r
    }

    private fun add(u: ECPoint, v: ECPoint, p: BigInteger, a: BigInteger): ECPoint {
        if (u == ECPoint.POINT_INFINITY) return v
        if (v == ECPoint.POINT_INFINITY) return u
        val l = if (u == v) {
            // A point with y = 0 doubles to infinity, and modInverse of zero would throw.
            if (u.affineY.signum() == 0) return ECPoint.POINT_INFINITY
            u.affineX.pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(u.affineY.shiftLeft(1).modInverse(p))
        } else {
            // Equal x with distinct points means v = -u, so their sum is infinity.
            if (u.affineX == v.affineX) return ECPoint.POINT_INFINITY
            v.affineY.subtract(u.affineY).multiply(v.affineX.subtract(u.affineX).modInverse(p))
        }.mod(p)
        // The new point is x3 = λ² - x1 - x2 and y3 = λ(x1 - x3) - y1, both reduced mod p.
        val x = l.multiply(l).subtract(u.affineX).subtract(v.affineX).mod(p)
        return ECPoint(x, l.multiply(u.affineX.subtract(x)).subtract(u.affineY).mod(p))
    }

    private fun pem(spki: ByteArray): String =
        "-----BEGIN PUBLIC KEY-----\n" + TeaKeys.b64Encode(spki).chunked(64).joinToString("\n") +
            "\n-----END PUBLIC KEY-----"
}
