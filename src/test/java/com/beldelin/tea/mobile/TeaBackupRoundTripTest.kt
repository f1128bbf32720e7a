/*
 * Checks the encryption and recovery helpers directly, with no UI. The first test backs up a
 * folder with a seed derived from the 24-word phrase, then restores it byte for byte. The second
 * packs bytes into data and parity slices with TeaDfs and rebuilds them after slices are lost. The
 * third checks that LocalIdentity does not keep the phrase as plain text on disk. A 12-word wrong
 * phrase shows that restore yields 0 files, false or null.
 */
package com.beldelin.tea.mobile

import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TeaBackupRoundTripTest {
    @get:Rule val tmp = TemporaryFolder()
    private val mn = "legal winner thank year wave sausage worth useful ".repeat(3).trim().replaceAfterLast(' ', "title")
    private val wrong = "abandon ".repeat(11) + "about"

    @Test
    fun backupIsIncrementalAndRestoresByteEqual() = runBlocking {
        val space = tmp.newFolder("space"); val bk = tmp.newFolder("bk")
        // Fixed seeds make the random file contents the same on every run.
        val a = Random(1).nextBytes(3000); val b = "hello".toByteArray()
        File(space, "image/a.jpg").apply { parentFile!!.mkdirs(); writeBytes(a) }
        File(space, "b.txt").writeBytes(b)
        // copy/b.txt holds the same bytes as b.txt, yet both are counted, so the count of 3 is per
        // path, not per distinct content.
        File(space, "copy/b.txt").apply { parentFile!!.mkdirs(); writeBytes(b) }
        val seed = Bip39.mnemonicToSeed(mn, "")
        assertEquals(3, TeaBackup.backupIncrementalFiles(space, bk, seed))
        // A second run with nothing changed backs up 0 files.
        assertEquals(0, TeaBackup.backupIncrementalFiles(space, bk, seed))
        // Encrypted files are named by the SHA-256 of the plain content plus .enc.
        assertFalse(File(bk, TeaShard.sha256(a) + ".enc").readText().contains("hello"))

        val out = tmp.newFolder("out")
        // A wrong phrase neither unlocks the files nor restores any of them.
        assertFalse(TeaBackup.canUnlockFiles(bk, wrong))
        assertEquals(0, TeaBackup.restoreAllFiles(out, bk, wrong))
        assertEquals(3, TeaBackup.restoreAllFiles(out, bk, mn))
        assertArrayEquals(a, File(out, "image/a.jpg").readBytes())
        assertArrayEquals(b, File(out, "b.txt").readBytes())
        assertArrayEquals(b, File(out, "copy/b.txt").readBytes())
    }

    @Test
    fun dfsPackRestoresWithLostSlicesButNotWithWrongMnemonic() = runBlocking {
        // 1001 bytes: 126 data slices of 8 bytes, the last holding 1 byte (padded), 8 parity slices.
        val bytes = Random(2).nextBytes(1001)
        val pkg = TeaDfs.pack(bytes, mn)!!
        assertEquals(8, pkg.parityCount)
        val kept = JSONArray()
        // Drops 8 consecutive slices, indices 10 to 17, matching the parity count.
        for (i in 0 until pkg.slices.length()) if (i !in 10 until 10 + pkg.parityCount) kept.put(pkg.slices.get(i))
        assertArrayEquals(bytes, TeaDfs.restore(pkg, mn, kept))
        // restoreFromFetch rebuilds from a slice array plus dataCount and originalSize. It is
        // checked with all slices and with the reduced set.
        assertArrayEquals(bytes, TeaDfs.restoreFromFetch(pkg.slices, mn, pkg.dataCount, pkg.originalSize))
        assertArrayEquals(bytes, TeaDfs.restoreFromFetch(kept, mn, pkg.dataCount, pkg.originalSize))
        assertNull(TeaDfs.restore(pkg, wrong, pkg.slices))
    }

    @Test
    fun localIdentityKeepsMnemonicEncryptedOnDisk() {
        val ctx = RuntimeEnvironment.getApplication()
        LocalIdentity.save(ctx, byteArrayOf(1, 2, 3), mn)
        // ISO_8859_1 decodes any byte sequence without error, so the word search works on binary
        // file content.
        assertFalse(File(ctx.filesDir, "tea_identity/mnemonic.txt").readText(Charsets.ISO_8859_1).contains("legal"))
        assertEquals(mn, LocalIdentity.loadMnemonic(ctx))
        assertArrayEquals(byteArrayOf(1, 2, 3), LocalIdentity.loadPkcs8(ctx))
    }
}
