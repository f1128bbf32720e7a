/*
 * Drives MWalletActivity under Robolectric against Backend's JSON routes and checks what it shows
 * and sends. Each test signs in, registers the wallet, transaction and chain routes, opens the
 * activity and waits for the chain count. It then clicks views, reads dialogs and toasts through
 * shadows, and reads recorded request bodies with WalletUi.sent, which also checks the bearer
 * token.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import backend.Backend
import com.beldelin.tea.mobile.WalletUi.row
import com.beldelin.tea.mobile.WalletUi.sent
import com.beldelin.tea.mobile.WalletUi.text
import com.beldelin.tea.mobile.WalletUi.texts
import com.beldelin.tea.mobile.WalletUi.until
import com.beldelin.tea.mobile.fix.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @Before
    fun setUp() {
        // signIn resets Backend, so the routes below must be registered after it, and each test
        // starts with only these four plus its own.
        WalletUi.signIn()
        // The balances test expects totalSupply 2100000000 divided by 10^8, which gives 21, shown
        // with three decimals.
        Backend.on("GET", "/api/tea/wallet", """{"data":{"chapiao":12,"gongfen":340,"totalSupply":2100000000}}""")
        Backend.on("GET", "/api/wallet/txs", """{"data":{"txs":[{"amount":5,"token_type":"gongfen","tx_type":"checkin","remark":""}]}}""")
        Backend.on("GET", "/api/tea/chain/info", """{"data":{"totalBlocks":88}}""")
        // Two blocks are served, but the chain test expects only the height-7 block in the list.
        // Its 32-character hash is cut to 18 characters plus an ellipsis.
        Backend.on("GET", "/api/tea/chain/blocks", """{"data":{"blocks":[
            {"height":7,"token_type":"chapiao","amount":2,"tx_type":"mint","hash":"abcdef0123456789abcdef0123456789","prev_hash":"p6"},
            {"height":8,"token_type":"gongfen","amount":1,"tx_type":"transfer","hash":"h8"}]}}""")
    }

    /**
     * Waiting for the 88 from the chain-info route means that load has come back through the main
     * looper before a test reads the screen.
     */
    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(MWalletActivity::class.java, intent).setup().get()
            .also { a -> until { text(a, R.id.mwChainInfo).contains("88") } }

    /**
     * Index 0 is the recipient UID and index 1 the amount. The cast fails if the latest dialog has
     * another layout.
     */
    private fun dialogField(i: Int) =
        (ShadowAlertDialog.getLatestAlertDialog().let { org.robolectric.Shadows.shadowOf(it).view } as LinearLayout).getChildAt(i) as EditText

    @Test
    fun balancesTransactionsAndChainBlocks() {
        val a = open()
        assertEquals("12", text(a, R.id.mwChapiao))
        assertEquals("工分 340", text(a, R.id.mwGongfen))
        assertEquals("总供应 21.000 亿", text(a, R.id.mwSupply))
        // The checkin record of amount 5 is expected as a signed 5.0, followed by its token and
        // type labels.
        assertTrue(texts(row(a, R.id.mwTxRv, 0)).startsWith("+5.0 工分  ·  签到"))
        // Only checks that the request carried the signed-in bearer token; its body is ignored.
        sent("GET", "/api/wallet/txs")
        a.findViewById<View>(R.id.mwTabChain).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mwPaneChain).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.mwPaneWallet).visibility)
        assertEquals("⛓️ 链上节点 · 共 88 区块", text(a, R.id.mwChainInfo))
        val block = row(a, R.id.mwChainRv, 0)
        assertEquals(1, a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.mwChainRv).adapter!!.itemCount)
        assertTrue(texts(block).startsWith("⛓️ 区块 #7  茶票  2.0  ·  铸造\nabcdef0123456789ab…"))
        // The block's dialog carries its height in the title, and its full hash and prev_hash in
        // the message.
        block.performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("区块 #7", org.robolectric.Shadows.shadowOf(d).title)
        assertTrue(org.robolectric.Shadows.shadowOf(d).message.contains("Hash: abcdef0123456789abcdef0123456789\n前块: p6"))
    }

    @Test
    fun scannedUidOpensPrefilledTransferOfTheScannedToken() {
        Backend.on("POST", "/api/tea/token/transfer", """{"success":true}""")
        // The scanUid and scanType extras open the transfer dialog at start, prefilled with the
        // UID and set to send the scanned token type.
        open(Intent().putExtra("scanUid", "20002").putExtra("scanType", "chapiao"))
        assertEquals("20002", dialogField(0).text.toString())
        dialogField(1).setText("15")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == "转账成功" }
        val b = sent("POST", "/api/tea/token/transfer")
        assertEquals("20002", b.getString("to"))
        assertEquals("chapiao", b.getString("tokenType"))
        assertEquals(15.0, b.getDouble("amount"), 0.0)
    }

    @Test
    fun transferWithEmptyOrBadAmountIsRefused() {
        Backend.on("POST", "/api/tea/token/transfer", """{"success":false,"error":"金额无效"}""")
        val a = open()
        a.findViewById<View>(R.id.mwBtnTransfer).performClick()
        dialogField(0).setText("20002")
        // An empty amount must toast and send nothing, which the assertNull below checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == "请填写完整" }
        assertNull(Backend.take("POST", "/api/tea/token/transfer"))
        a.findViewById<View>(R.id.mwBtnTransfer).performClick()
        // A non-numeric amount such as "1e" is still sent, as 0.0, and the route's error text
        // follows the failure prefix in the toast.
        dialogField(0).setText("20002"); dialogField(1).setText("1e")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == "转账失败：金额无效" }
        assertEquals(0.0, sent("POST", "/api/tea/token/transfer").getDouble("amount"), 0.0)
    }

    @Test
    fun receiveQrCarriesMyUidWhichCanBeCopied() {
        val a = open()
        a.findViewById<View>(R.id.mwBtnQrcode).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val lay = org.robolectric.Shadows.shadowOf(d).view as LinearLayout
        val bmp = ((lay.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Decoding the bitmap with ZXing checks the encoded payload, not the image. The positive
        // button then copies only the bare UID.
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        assertEquals("tea://pay?uid=${WalletUi.UID}", qr.text)
        assertTrue(texts(lay).contains("收款 UID\n${WalletUi.UID}"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == "已复制 UID" }
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(WalletUi.UID, clip.primaryClip!!.getItemAt(0).text.toString())
    }
}
