/*
 * Checks the mnemonic helper against fixed entropy vectors: entropy to words, words plus a
 * passphrase to a seed, acceptance of valid phrases and rejection of bad ones.
 */
package com.beldelin.tea.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Bip39Test {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Two lowercase hex digits per byte, so seeds can be compared as strings.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test
    fun standardVectorsGiveWordsAndSeed() {
        // 16 zero bytes must give twelve words; the 32 bytes of 0x7f below give twenty-four.
        val m12 = Bip39.entropyToMnemonic(ctx, ByteArray(16))
        assertEquals("abandon ".repeat(11) + "about", m12)
        assertEquals("c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04",
            hex(Bip39.mnemonicToSeed(m12, "TREZOR")))
        val m24 = Bip39.entropyToMnemonic(ctx, ByteArray(32) { 0x7f })
        // The expected phrase is the eight-word group three times, with its last word replaced by
        // "title".
        assertEquals("legal winner thank year wave sausage worth useful ".repeat(3).trim().replaceAfterLast(' ', "title"), m24)
        assertEquals("bc09fca1804f7e69da93c2f2028eb238c227f2e9dda30cd63699232578480a4021b146ad717fbb7e451ce9eb835f43620bf5c514db0f8add49f5d121449d3e87",
            hex(Bip39.mnemonicToSeed(m24, "TREZOR")))
        assertTrue(Bip39.validate(ctx, m24))
        // A freshly generated phrase must validate as well.
        assertTrue(Bip39.validate(ctx, Bip39.generateMnemonic(ctx)))
    }

    @Test
    fun badChecksumOrUnknownWordFails() {
        // Twelve "abandon" words fail the checksum, because with that entropy the last word must
        // be "about".
        assertFalse(Bip39.validate(ctx, "abandon ".repeat(12)))
        // A word outside the word list must make validation fail.
        assertFalse(Bip39.validate(ctx, "abandon ".repeat(11) + "teapot"))
    }
}
