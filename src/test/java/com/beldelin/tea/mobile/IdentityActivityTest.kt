/*
 * Robolectric tests of the identity screen against a scripted backend, with a signed-in user
 * seeded into shared preferences before each test. They cover showing the key status, creating a
 * key from a server-issued mnemonic, verifying with a typed mnemonic, refusing a mnemonic that
 * does not match the phrase stored on the device, and rebuilding an identity when the device holds
 * a different phrase. Signatures are checked independently with the JDK: the test decodes the PEM
 * public key sent by the app and verifies an ECDSA P-256/SHA-256 signature over the challenge.
 * Several tests use IdentityCrypto.create(mn) to build the escrowed key the server hands back, so
 * they rely on create deriving the same key every time from the same phrase.
 */
package com.beldelin.tea.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdentityActivityTest {
    /**
     * A 63-character token; tests expect it back as "Bearer $token".
     */
    private val token = "eyJ" + "i".repeat(60)
    /**
     * Repeating the eight-word phrase three times gives 24 words. replaceAfterLast then swaps the
     * final "useful" for "title", so the phrase ends in "title".
     */
    private val mn = "legal winner thank year wave sausage worth useful ".repeat(3).trim().replaceAfterLast(' ', "title")
    /**
     * A different 12-word phrase: eleven "abandon" followed by "about".
     */
    private val other = "abandon ".repeat(11) + "about"
    /**
     * A getter, so each use looks up the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val P = "/api/tea/identity/"

    @Before
    fun setUp() {
        // Starting and resetting clears replies and recorded requests left over from earlier
        // tests.
        Backend.start(); Backend.reset()
        // Storing the token and the user JSON lets the screen start signed in.
        ctx.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", token).putString("auth_user", """{"uid":"7","name":"茶友"}""").commit()
    }

    private fun open() = Robolectric.buildActivity(MIdentityActivity::class.java, Intent(ctx, MIdentityActivity::class.java)).setup().get()

    /**
     * Reads a clone of the recorded body buffer, which leaves the original body unread so later
     * reads still see it.
     */
    private fun body(method: String, path: String) = JSONObject(Backend.take(method, path)!!.body.clone().readUtf8())

    /**
     * Drops the "-----" armour lines from the PEM, MIME-decodes the rest into an X.509
     * SubjectPublicKeyInfo, and verifies the Base64 signature over the UTF-8 bytes of content.
     */
    private fun verifies(pem: String, content: String, sig: String): Boolean {
        val der = Base64.getMimeDecoder().decode(pem.lines().filter { !it.startsWith("-----") }.joinToString(""))
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        return Signature.getInstance("SHA256withECDSA").run {
            initVerify(pub); update(content.toByteArray()); verify(Base64.getDecoder().decode(sig))
        }
    }

    /**
     * The info reply for a user whose key already exists and is bound.
     */
    private fun hasKey() = Backend.on("GET", P + "info", """{"success":true,"data":{"hasKey":true,"bound":true}}""")

    @Test
    fun statusShown() {
        hasKey()
        val a = open()
        waitUntil { a.findViewById<TextView>(R.id.idStatus).text.isNotEmpty() }
        // A bound key gives the green status and turns the main button into the verify action.
        assertEquals("🟢 已创建身份密钥（已绑定公钥 + 私钥托管）", a.findViewById<TextView>(R.id.idStatus).text.toString())
        assertEquals("🔐 验证身份", a.findViewById<Button>(R.id.idVerifyBtn).text.toString())
        assertEquals("Bearer $token", Backend.take("GET", P + "info")!!.getHeader("Authorization"))
    }

    @Test
    fun createKeyBindsEscrowsAndCopiesMnemonic() {
        // hasKey false makes the screen offer creation. Creation needs the mnemonic, a challenge,
        // the bind and the escrow post, each scripted below.
        Backend.on("GET", P + "info", """{"success":true,"data":{"hasKey":false}}""")
        Backend.on("POST", "/api/tea/storage/mnemonic", """{"success":true,"data":{"mnemonic":"$mn"}}""")
        Backend.on("GET", P + "challenge", """{"success":true,"data":{"challenge":"ch-1"}}""")
        Backend.on("POST", P + "bind", """{"success":true}""")
        Backend.on("POST", P + "key", """{"success":true}""")
        val a = open()
        waitUntil { a.findViewById<Button>(R.id.idVerifyBtn).text.toString() == "🚀 创建身份密钥" }
        a.findViewById<Button>(R.id.idCreateBtn).performClick()
        waitUntil { a.findViewById<TextView>(R.id.idMsg).text.startsWith("✅") }
        assertTrue(a.findViewById<TextView>(R.id.idMsg).text.startsWith("✅ 身份密钥已创建！"))
        val bind = body("POST", P + "bind")
        assertEquals("ch-1", bind.getString("challenge"))
        // The bind must carry the challenge it signed, and the signature must verify against the
        // public key sent in that same request.
        assertTrue(verifies(bind.getString("publicKey"), "ch-1", bind.getString("signature")))
        val encKey = body("POST", P + "key").getString("encKey")
        // The escrowed encKey must decrypt under mn to the same PKCS#8 bytes that create(mn)
        // derives.
        assertArrayEquals(IdentityCrypto.create(mn).pkcs8, IdentityCrypto.decryptPkcs8(encKey, mn))
        assertEquals("Bearer $token", Backend.take("POST", P + "key")!!.getHeader("Authorization"))

        a.findViewById<Button>(R.id.idCopyBtn).performClick()
        // Running the main looper lets any work posted by the copy click finish before the
        // clipboard is read.
        shadowOf(Looper.getMainLooper()).idle()
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(mn, cm.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("✅ 助记词已复制", a.findViewById<TextView>(R.id.idMsg).text.toString())
    }

    @Test
    fun verifySignsChallengeAndKeepsKeyLocally() {
        // The server returns a key escrowed under mn. Verifying decrypts it with the typed phrase,
        // signs the challenge and stores the private key locally.
        hasKey()
        val id = IdentityCrypto.create(mn)
        Backend.on("GET", P + "key", """{"success":true,"data":{"encKey":"${id.encKey}"}}""")
        Backend.on("GET", P + "challenge", """{"success":true,"data":{"challenge":"ch-v"}}""")
        Backend.on("POST", P + "verify", """{"success":true}""")
        val a = open()
        waitUntil { a.findViewById<TextView>(R.id.idStatus).text.isNotEmpty() }
        a.findViewById<EditText>(R.id.idMnemonic).setText(mn)
        a.findViewById<Button>(R.id.idVerifyBtn).performClick()
        waitUntil { a.findViewById<TextView>(R.id.idMsg).text.startsWith("✅") }
        assertEquals("✅ 身份验证通过（私钥签名有效，已生成并本地保存私钥）", a.findViewById<TextView>(R.id.idMsg).text.toString())
        val v = body("POST", P + "verify")
        assertEquals("ch-v", v.getString("challenge"))
        assertTrue(verifies(id.pubPem, "ch-v", v.getString("signature")))
        // The locally saved PKCS#8 must equal the key derived from mn.
        assertArrayEquals(id.pkcs8, LocalIdentity.loadPkcs8(ctx))
    }

    @Test
    fun wrongMnemonicFailsWithScreenMessage() {
        hasKey()
        // The device already holds mn, and the user types other.
        LocalIdentity.save(ctx, null, mn)
        Backend.on("GET", P + "key", """{"success":true,"data":{"encKey":"${IdentityCrypto.create(mn).encKey}"}}""")
        Backend.on("GET", P + "challenge", """{"success":true,"data":{"challenge":"ch-w"}}""")
        Backend.on("POST", P + "bind", """{"success":true}""")
        Backend.on("POST", P + "key", """{"success":true}""")
        Backend.on("POST", P + "verify", """{"success":true}""")
        val a = open()
        waitUntil { a.findViewById<TextView>(R.id.idStatus).text.isNotEmpty() }
        a.findViewById<EditText>(R.id.idMnemonic).setText(other)
        a.findViewById<Button>(R.id.idVerifyBtn).performClick()
        waitUntil { a.findViewById<TextView>(R.id.idMsg).text.startsWith("❌") || a.findViewById<TextView>(R.id.idMsg).text.startsWith("✅") }
        // A typed phrase that differs from the stored one is rejected before any bind or verify is
        // sent, and the stored phrase is left unchanged.
        assertEquals("❌ 助记词与旧身份密钥不匹配", a.findViewById<TextView>(R.id.idMsg).text.toString())
        assertNull(Backend.take("POST", P + "bind"))
        assertNull(Backend.take("POST", P + "verify"))
        assertEquals(mn, LocalIdentity.loadMnemonic(ctx))
    }

    @Test
    fun rebuiltIdentitySendsTheChallengeItSigned() {
        // Here the device holds other while the server's key is escrowed under mn, so verifying
        // with other rebuilds the identity. The escrow reply is delayed by 400 ms so the
        // background thread can swap in new replies before the app asks again.
        hasKey()
        Backend.on("GET", P + "key", """{"success":true,"data":{"encKey":"${IdentityCrypto.create(mn).encKey}"}}""")
        Backend.on("GET", P + "challenge", """{"success":true,"data":{"challenge":"ch-1"}}""")
        Backend.on("POST", P + "bind", """{"success":true}""")
        Backend.on("POST", P + "verify", """{"success":true}""")
        Backend.on("POST", P + "key", MockResponse().setBody("""{"success":true}""").setHeadersDelay(400, TimeUnit.MILLISECONDS))
        LocalIdentity.save(ctx, null, other)   // the phrase this device holds, e.g. generated anew after a reset
        val a = open()
        waitUntil { a.findViewById<TextView>(R.id.idStatus).text.isNotEmpty() }
        // The server keeps the newly escrowed key and hands out a fresh challenge afterwards.
        thread {
            // Polls every 5 ms, for up to 5 seconds, until the escrow post is recorded. It then
            // makes GET key return the newly escrowed encKey and GET challenge return ch-2.
            val end = System.currentTimeMillis() + 5000
            while (Backend.take("POST", P + "key") == null && System.currentTimeMillis() < end) Thread.sleep(5)
            Thread.sleep(50)
            Backend.on("GET", P + "key", """{"success":true,"data":{"encKey":"${body("POST", P + "key").getString("encKey")}"}}""")
            Backend.on("GET", P + "challenge", """{"success":true,"data":{"challenge":"ch-2"}}""")
        }
        a.findViewById<EditText>(R.id.idMnemonic).setText(other)
        a.findViewById<Button>(R.id.idVerifyBtn).performClick()
        waitUntil { a.findViewById<TextView>(R.id.idMsg).text.startsWith("✅") }
        val v = body("POST", P + "verify")
        // Verify must send the challenge issued after the escrow, and its signature must check
        // against the public key posted to bind.
        assertEquals("ch-2", v.getString("challenge"))
        assertTrue(verifies(body("POST", P + "bind").getString("publicKey"), "ch-2", v.getString("signature")))
    }
}
