/*
 * Exercises MScanActivity by feeding it QR images through its pick-from-gallery path, then checks
 * where each decoded code leads. The scan helper encodes a code with ZXing into a 300 by 300 PNG,
 * delivers it as the pick result and drains the main looper, so decoding and the resulting action
 * finish before it returns. WalletUi.signIn prepares each test, and WalletUi's until and sent
 * helpers wait for toasts or recorded Backend requests. Pay codes open the wallet transfer, group
 * links join or leave, profile links show a card, short codes are redeemed, registration links
 * open invite sign-up and other links open the browser.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.WalletUi.sent
import com.beldelin.tea.mobile.WalletUi.texts
import com.beldelin.tea.mobile.WalletUi.until
import com.beldelin.tea.mobile.fix.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The camera preview is a device: each code reaches the scanner as a picked image of its QR. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @Before
    fun setUp() = WalletUi.signIn()

    /** Opens the scanner, taps "从相册选择二维码" and returns a picked PNG holding [content]. */
    private fun scan(content: String): MScanActivity {
        val a = Robolectric.buildActivity(MScanActivity::class.java).setup().get()
        // The gallery button is taken as the last child of the surface's parent frame, so a view
        // added after it in that frame would break this lookup.
        val frame = a.findViewById<android.view.View>(R.id.scSurface).parent as ViewGroup
        (frame.getChildAt(frame.childCount - 1) as TextView).also { assertEquals("从相册选择二维码", it.text) }.performClick()
        // The click must start an ACTION_PICK for a result. Its intent is reused below so the
        // result goes back to the same request.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // The BitMatrix is indexed [x, y]. Set bits become opaque black and the rest become -1,
        // which is opaque white in ARGB.
        for (x in 0 until 300) for (y in 0 until 300) bmp.setPixel(x, y, if (m[x, y]) 0xFF000000.toInt() else -1)
        // The PNG is written to a temp file so the result can carry a file: Uri.
        val f = File.createTempFile("scan", ".png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // Idling the main looper runs the posted result handling before the activity is returned.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return a
    }

    private fun opened(a: Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun payCodesOpenTheWalletTransfer() {
        for ((code, uid, type) in listOf(Triple("KLTEA|chapiao|20002|SN9", "20002", "chapiao"),
                Triple("tea://pay?uid=20003", "20003", "gongfen"), Triple("12345678", "12345678", "gongfen"))) {
            val a = scan(code)
            val i = opened(a)
            assertEquals(MWalletActivity::class.java.name, i.component!!.className)
            assertEquals(uid, i.getStringExtra("scanUid"))
            assertEquals(type, i.getStringExtra("scanType"))
            // The scanner finishes itself after handing off a pay code.
            assertTrue(a.isFinishing)
        }
        // None of the pay codes may be sent to the voucher redeem endpoint.
        assertNull(Backend.take("POST", "/api/shop/orders/redeem"))
    }

    @Test
    fun joinAndLeaveGroup() {
        Backend.on("POST", "/api/im/groups/g77/join", """{"success":true}""")
        Backend.on("DELETE", "/api/im/groups/g77/members/me", """{"success":true}""")
        scan("tea://join-group?g=g77")
        until { ShadowToast.getTextOfLatestToast() == "✅ 已加入群聊" }
        sent("POST", "/api/im/groups/g77/join")
        // An https join link with extra query parameters must reach the same join endpoint, which
        // brings the count of g77 join requests to 2.
        scan("https://tea.example/join/group?g=g77&from=qr")
        until { Backend.requests().count { it.requestUrl?.encodedPath == "/api/im/groups/g77/join" } == 2 }
        // Parameters after g are ignored for leave links as well.
        scan("tea://leave-group?g=g77&x=1")
        until { ShadowToast.getTextOfLatestToast() == "✅ 已退出群聊" }
        sent("DELETE", "/api/im/groups/g77/members/me")
    }

    @Test
    fun profileCardAndFollow() {
        Backend.on("GET", "/api/user/card", """{"name":"阿青"}""")
        Backend.on("POST", "/api/user/follow", """{"success":true}""")
        val a = scan("tea://profile?uid=30003")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's custom view is the card. Its text begins with the fetched name followed by
        // the follow prompt.
        val card = shadowOf(d).view as ViewGroup
        until { texts(card).startsWith("阿青\n扫描二维码关注我") }
        assertEquals("30003", Backend.take("GET", "/api/user/card")!!.requestUrl!!.queryParameter("uid"))
        (card.getChildAt(2) as Button).performClick()
        until { ShadowToast.getTextOfLatestToast() == "✅ 关注成功" }
        assertEquals("30003", sent("POST", "/api/user/follow").getString("targetId"))
        // After a successful follow, the scanner opens MFollowListActivity for the same uid.
        val i = opened(a)
        assertEquals(MFollowListActivity::class.java.name, i.component!!.className)
        assertEquals("30003", i.getStringExtra("profileUid"))
    }

    @Test
    fun voucherCodeIsRedeemed() {
        Backend.on("POST", "/api/shop/orders/redeem", """{"success":true}""")
        // A short lowercase code is treated as a voucher and sent upper-cased as orderId, so
        // ab12cd becomes AB12CD.
        scan("ab12cd")
        until { ShadowToast.getTextOfLatestToast() == "✅ 核销成功，工分已分润" }
        assertEquals("AB12CD", sent("POST", "/api/shop/orders/redeem").getString("orderId"))
    }

    @Test
    fun inviteLinkOpensRegistrationAndOtherLinksTheBrowser() {
        // ref is extracted from the registration link even when other parameters follow it.
        val i = opened(scan("https://tea.example/register?ref=INV42&from=qr"))
        assertEquals(MInviteRegisterActivity::class.java.name, i.component!!.className)
        assertEquals("INV42", i.getStringExtra("ref"))
        // A link of no recognised kind is passed unchanged to an ACTION_VIEW intent as its data
        // string.
        val v = opened(scan("https://tea.example/article/9"))
        assertEquals(Intent.ACTION_VIEW, v.action)
        assertEquals("https://tea.example/article/9", v.dataString)
    }
}
