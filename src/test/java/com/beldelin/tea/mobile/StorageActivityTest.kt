/*
 * Tests MStorageActivity in its backup and storage modes against routes registered on Backend.
 * setUp stores a token and a user JSON in shared preferences, and open builds the activity with
 * the mode extra. Each test clicks buttons and then waits until a text view changes, because the
 * replies arrive off the main thread. The tests cover status and backup listing, generating and
 * copying the mnemonic, encrypted local plus cloud backup, restore from a typed phrase and reset,
 * and several confirm the stored token is sent as the Bearer header.
 */
package com.beldelin.tea.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StorageActivityTest {
    private val token = "eyJ" + "s".repeat(60)
    /**
     * 24 words: the 8-word group three times, trimmed, with the text after the last space
     * ("useful") replaced by "title".
     */
    private val mn = "legal winner thank year wave sausage worth useful ".repeat(3).trim().replaceAfterLast(' ', "title")
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
    /**
     * Common path prefix for every storage endpoint used below.
     */
    private val P = "/api/tea/storage/"

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        prefs.edit().putString("***", token).putString("auth_user", """{"uid":"7"}""").commit()
    }

    /**
     * setup() takes the activity through create, start and resume, so its initial loads have begun
     * by the time open returns.
     */
    private fun open(mode: String) = Robolectric.buildActivity(MStorageActivity::class.java,
        Intent(ctx, MStorageActivity::class.java).putExtra("mode", mode)).setup().get()

    private fun text(a: MStorageActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: MStorageActivity, id: Int) = a.findViewById<Button>(id).performClick()

    @Test
    fun statusAndCloudBackupsListed() {
        Backend.on("GET", P + "status", """{"success":true,"data":{"hasBackup":true,"lastBackup":"1700000000000"}}""")
        Backend.on("GET", P + "backups", """{"success":true,"data":{"backups":[{"title":"手机备份","createdAt":"1700000000000"}]}}""")
        val a = open("backup")
        // The status is filled in by a background load. Waiting for a non-empty stStatus avoids
        // reading it before then.
        waitUntil { text(a, R.id.stStatus).isNotEmpty() }
        // The expected time is formatted with the default locale and time zone, so the comparison
        // holds on any machine.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(1700000000000))
        assertEquals("📦 数据备份", text(a, R.id.stTitle))
        assertEquals("🟢 有备份 · $ts", text(a, R.id.stStatus))
        assertEquals("· 手机备份  $ts", text(a, R.id.stBackupList))
        // Backup mode hides the restore block, while storage mode shows it.
        assertEquals(View.GONE, a.findViewById<View>(R.id.stRestoreBlock).visibility)
        assertEquals("Bearer $token", Backend.take("GET", P + "backups")!!.getHeader("Authorization"))
    }

    @Test
    fun generateMnemonicWarnsAndCopies() {
        Backend.on("POST", P + "mnemonic", """{"success":true,"data":{"mnemonic":"$mn"}}""")
        // A plain-text phrase left under local_mnemonic must be cleared once a new phrase is
        // generated.
        prefs.edit().putString("local_mnemonic", "abandon ".repeat(11) + "about").commit()   // an earlier phrase, kept in plain text before
        val a = open("backup")
        click(a, R.id.stMnemonicBtn)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains(mn))
        assertEquals("⚠️ 请立即抄好助记词（仅显示一次，关闭后不再显示）", text(a, R.id.stMsg))
        // After generation the plain preference is empty, and the new phrase is read back through
        // LocalIdentity.
        assertEquals("", prefs.getString("local_mnemonic", ""))
        assertEquals(mn, LocalIdentity.loadMnemonic(ctx))
        // The dialog's positive button copies the phrase. Idling the main looper lets the
        // clipboard write and the toast run.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(mn, cm.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制助记词，请粘贴到安全处保存", ShadowToast.getTextOfLatestToast())
        // The separate copy button shows a different toast from the dialog's copy.
        click(a, R.id.stCopyBtn)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("✅ 助记词已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backupNowStoresEncryptedFilesAndCloudRecord() {
        prefs.edit().putString("local_mnemonic", mn).commit()
        // One file in each of two LocalSpace categories, image and file, so the backup reports 2
        // files.
        File(LocalSpace.dir(ctx, "image"), "a.jpg").writeBytes(ByteArray(500) { it.toByte() })
        File(LocalSpace.dir(ctx, "file"), "b.txt").writeText("茶")
        Backend.on("POST", P + "backup", """{"success":true}""")
        val a = open("backup")
        click(a, R.id.stBackupBtn)
        waitUntil { text(a, R.id.stMsg).contains("云端") }
        assertEquals("✅ 本地新增备份 2 个文件 · 云端备份完成", text(a, R.id.stMsg))
        // Both files are in the local backup index.
        assertEquals(2, TeaBackup.listBackedUp(TeaBackup.backupDir(ctx)).size)
        assertEquals("Bearer $token", Backend.take("POST", P + "backup")!!.getHeader("Authorization"))
    }

    @Test
    fun backupAfterLogoutStillFindsTheMnemonic() {
        Backend.on("POST", P + "mnemonic", """{"success":true,"data":{"mnemonic":"$mn"}}""")
        Backend.on("POST", P + "backup", """{"success":true}""")
        val first = open("backup")
        click(first, R.id.stMnemonicBtn)
        waitUntil { text(first, R.id.stMnemonic) == mn }
        // Clearing all preferences removes local_mnemonic and the token. Only the token is put
        // back, so the backup must find the phrase somewhere other than shared preferences.
        prefs.edit().clear().commit()   // as logout does; then signing in again
        prefs.edit().putString("***", token).commit()
        File(LocalSpace.dir(ctx, "file"), "c.txt").writeText("tea")
        val a = open("backup")
        click(a, R.id.stBackupBtn)
        waitUntil { text(a, R.id.stMsg).contains("云端") }
        // c.txt is the only file in local space, so 1 file is reported.
        assertEquals("✅ 本地新增备份 1 个文件 · 云端备份完成", text(a, R.id.stMsg))
    }

    @Test
    fun restoreFromMnemonicShowsWallet() {
        Backend.on("POST", P + "restore", """{"success":true,"data":{"wallet":{"chapiao":120,"gongfen":30}}}""")
        val a = open("storage")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.stRestoreBlock).visibility)
        // The spaces around the phrase must be trimmed, because the recorded request body has to
        // equal mn exactly.
        a.findViewById<EditText>(R.id.stRestoreInput).setText(" $mn ")
        click(a, R.id.stRestoreBtn)
        waitUntil { text(a, R.id.stMsg).startsWith("✅") }
        // The wallet amounts in the reply are shown: chapiao 120 as 茶票 and gongfen 30 as 工分.
        assertEquals("✅ 备份已恢复：茶票 120 · 工分 30", text(a, R.id.stMsg))
        assertEquals(mn, JSONObject(Backend.take("POST", P + "restore")!!.body.readUtf8()).getString("mnemonic"))
    }

    @Test
    fun resetMnemonic() {
        Backend.on("POST", P + "mnemonic/reset", """{"success":true}""")
        val a = open("storage")
        click(a, R.id.stResetBtn)
        waitUntil { text(a, R.id.stMsg).startsWith("✅") }
        assertEquals("✅ 助记词已重置，可重新生成", text(a, R.id.stMsg))
        assertEquals("Bearer $token", Backend.take("POST", P + "mnemonic/reset")!!.getHeader("Authorization"))
    }
}
