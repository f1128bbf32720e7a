/*
 * Scans barcodes from the live camera preview or from a picked gallery image, then routes the
 * decoded text to an action. The surface callback opens the camera, asking for permission first if
 * needed, and each preview frame goes to decodeFrame. The decoding and done flags make sure only
 * one frame is decoded at a time and only one result is acted on. A hit is posted to the main
 * thread and passed to onScanned, which matches prefixes and patterns to start a transfer, join or
 * leave a group, show a profile card, redeem a code, or open an invite or a link. Gallery images
 * are downsampled, decoded and sent down the same onScanned path.
 */
package com.beldelin.tea.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.beldelin.tea.mobile.fix.R
import java.util.EnumMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MScanActivity : AppCompatActivity() {

    private lateinit var surfaceView: SurfaceView
    private lateinit var hintText: TextView

    /**
     * Assigned only after the preview parameters are applied; closeCamera sets it back to null, so
     * later camera?.startPreview() calls then do nothing.
     */
    private var camera: Camera? = null
    /**
     * True while one preview frame is being decoded; frames that arrive meanwhile are dropped, not
     * queued.
     */
    private var decoding = false
    /**
     * Set once a result is accepted so no further frames are decoded; the fallback branches of
     * onScanned clear it again to resume scanning.
     */
    private var done = false

    /**
     * Main-looper handler used to reach the UI thread from camera callbacks and from the redeem
     * coroutine.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Registered as a field because the launcher must exist before the activity starts; it is
     * launched only from surfaceCreated, so the surface already exists when a grant opens the
     * camera.
     */
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else toast("需要相机权限才能扫码")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        surfaceView = findViewById(R.id.scSurface)
        hintText = findViewById(R.id.scHint)

        findViewById<View>(R.id.scBack).setOnClickListener { finish() }

        // 从相册识别按钮
        val albumBtn = TextView(this).apply {
            text = "从相册选择二维码"
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            }
            layoutParams = lp
            setOnClickListener { pickImageFromGallery() }
        }
        (findViewById<View>(R.id.scSurface).parent as ViewGroup).addView(albumBtn)

        // The camera follows the surface: it opens when the surface is created and closes when it
        // is destroyed, because setPreviewDisplay needs a live holder.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (ContextCompat.checkSelfPermission(this@MScanActivity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                ) openCamera()
                else camPerm.launch(Manifest.permission.CAMERA)
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) { closeCamera() }
        })
    }

    private fun openCamera() {
        try {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // if there is none; the run block toasts and leaves openCamera.
            val cam = Camera.open() ?: run { toast("无法打开相机"); return }
            val params = cam.parameters

            // 选较小分辨率（宽度不超过 640）
            val sizes = params.supportedPreviewSizes
            // Takes the widest supported size no wider than 640 px. For example, sizes 1920x1080,
            // 640x480 and 352x288 give 640x480. If no size qualifies, the current preview size is
            // kept. Small frames keep per-frame decoding cheap.
            val best = sizes.filter { it.width <= 640 }.maxByOrNull { it.width } ?: params.previewSize
            params.setPreviewSize(best.width, best.height)
            cam.parameters = params
            camera = cam

            cam.setPreviewDisplay(surfaceView.holder)
            // Rotates only the on-screen preview; the frame bytes given to the callback stay in
            // sensor orientation, and decodeFrame reads them that way.
            cam.setDisplayOrientation(90)
            // Preview callbacks arrive on the looper of the thread that opened the camera, which
            // is the main thread here. Setting decoding before the call is what drops overlapping
            // frames.
            cam.setPreviewCallback { data, camera ->
                if (done || decoding || data == null) return@setPreviewCallback
                decoding = true
                decodeFrame(data, camera)
            }
            cam.startPreview()
            hintText.text = "将二维码放入框内\n支持：通证收款码 · 银票核销码 · 邀请码 · 群码 · 链接"

        } catch (e: Exception) {
            toast("相机打开失败：${e.message ?: ""}")
            closeCamera()
        }
    }

    private fun decodeFrame(data: ByteArray, cam: Camera) {
        try {
            // The size is read back from the camera because the buffer is laid out for it. The
            // source uses the first width*height bytes, the luminance plane, over the full frame
            // with no crop or mirroring.
            val size = cam.parameters.previewSize
            val source = PlanarYUVLuminanceSource(
                data, size.width, size.height,
                0, 0, size.width, size.height, false
            )
            val bmp = BinaryBitmap(HybridBinarizer(source))
            // A fresh reader is built for each frame. TRY_HARDER trades speed for accuracy, and
            // POSSIBLE_FORMATS limits the search to QR, three 1D formats and Data Matrix.
            val reader = MultiFormatReader().apply {
                val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
                hints[DecodeHintType.TRY_HARDER] = true
                hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(
                    BarcodeFormat.QR_CODE,
                    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13,
                    BarcodeFormat.DATA_MATRIX
                )
                setHints(hints)
            }
            // The reader throws on frames without a code, so those become null and the next frame
            // gets a turn.
            val result = try { reader.decodeWithState(bmp) } catch (_: Throwable) { null }
            decoding = false

            // done is set here, before posting, so frames that arrive in the meantime stop at the
            // callback guard.
            if (result != null && !done) {
                done = true
                // Moves the result onto the main thread, where activities can start. The raw text
                // is toasted before the trimmed text is matched.
                uiHandler.post {
                    toast(result.text)
                    onScanned(result.text.trim())
                }
            }
        } catch (e: Exception) {
            decoding = false
        }
    }

    /**
     * Branch order decides the meaning. Prefixes are tested before the patterns, and a string of 6
     * to 10 digits matches the digit branch, never the redeem branch. Each branch either finishes
     * the activity, or clears done and decoding and restarts the preview.
     */
    private fun onScanned(s: String) {
        when {
            // ============ 通证收款二维码 ============
            s.startsWith("KLTEA|") -> {
                // Layout is KLTEA|type|uid|sn with defaults for missing fields. For example,
                // "KLTEA|chapiao|123456" gives type chapiao, uid 123456 and an empty sn, so the
                // label shows only the type.
                val parts = s.split("|")
                val type = parts.getOrElse(1) { "gongfen" }
                val uid  = parts.getOrElse(2) { "" }
                val sn   = parts.getOrElse(3) { "" }
                toast("✅ 通证收款码（${typeLabel(type)}${if (sn.isNotBlank()) " · $sn" else ""}）")
                openTransferFor(uid, type)
                finish()
            }

            s.startsWith("tea://join-group") -> {
                val groupId = s.substringAfter("g=", "").substringBefore("&")
                if (groupId.isNotEmpty()) {
                    // The request runs on a plain thread while the activity finishes; DoJoinGroup
                    // keeps the activity reference to show its result.
                    Thread(DoJoinGroup(this, groupId)).start()
                    finish()
                } else {
                    toast("暂不支持该二维码类型：${s.take(24)}")
                    // Clearing both flags lets frames through again; startPreview is wrapped
                    // because the camera may already be released.
                    done = false; decoding = false; runCatching { camera?.startPreview() }
                }
            }

            s.startsWith("tea://leave-group") -> {
                val groupId = s.substringAfter("g=", "").substringBefore("&")
                if (groupId.isNotEmpty()) {
                    Thread(DoLeaveGroup(this, groupId)).start()
                    finish()
                } else {
                    toast("暂不支持该二维码类型：${s.take(24)}")
                    done = false; decoding = false; runCatching { camera?.startPreview() }
                }
            }

            s.startsWith("tea://pay") -> {
                // An absent uid= gives an empty uid, which openTransferFor rejects with a toast.
                val uid = s.substringAfter("uid=", "").substringBefore("&")
                toast("✅ 通证收款码（UID $uid）")
                openTransferFor(uid, "gongfen")
                finish()
            }

            s.startsWith("tea://profile") -> {
                val uid = s.substringAfter("uid=", "").substringBefore("&")
                if (uid.isNotEmpty()) { showProfileCard(uid); }
                else {
                    toast("暂不支持该二维码类型：${s.take(24)}")
                    done = false; decoding = false; runCatching { camera?.startPreview() }
                }
            }

            // A bare string of 6 to 20 digits is taken as a user ID for a transfer.
            s.matches(Regex("\\d{6,20}")) -> {
                toast("✅ 识别用户码（UID $s），发起工分转账")
                openTransferFor(s, "gongfen")
                finish()
            }

            // Scanning stays stopped while the redeem request runs; it resumes only on failure,
            // and success leaves the activity open.
            s.matches(Regex("[A-Za-z0-9]{6,10}")) -> {
                val code = s.uppercase()
                toast("✅ 银票核销码 ${code}，核销中…")
                GlobalScope.launch {
                    // runCatching turns any thrown error into a null response, which is treated as
                    // a failure.
                    val resp = runCatching { ImApi.shopOrderRedeem(token(), code) }.getOrNull()
                    uiHandler.post {
                        val ok = resp?.optBoolean("success", false) == true
                        val msg = if (ok) "✅ 核销成功，工分已分润"
                        else "核销失败：${resp?.optString("error").takeUnless { it.isNullOrEmpty() } ?: resp?.optString("message").takeUnless { it.isNullOrEmpty() } ?: "未知"}"
                        toast(msg)
                        if (!ok) { done = false; decoding = false; runCatching { camera?.startPreview() } }
                    }
                }
            }

            s.startsWith("http") -> {
                if (s.contains("join/group")) {
                    val idx = s.indexOf("g=")
                    val gid = if (idx >= 0) s.substring(idx + 2).substringBefore("&") else null
                    if (!gid.isNullOrEmpty()) {
                        toast("✅ 加入群聊")
                        Thread(DoJoinGroup(this, gid)).start()
                        finish(); return
                    }
                }

                if (s.contains("ref=") || s.contains("invite") || s.contains("register")) {
                    // ref runs from ref= up to & or #. If it is blank, the invite= value is used.
                    // If that is blank too, the whole URL is passed as the ref extra.
                    val ref = s.substringAfter("ref=", "").substringBefore("&").substringBefore("#")
                        .ifBlank { s.substringAfter("invite=", "").substringBefore("&") }
                    toast("✅ 检测到邀请码，打开邀请注册")
                    startActivity(Intent(this, MInviteRegisterActivity::class.java)
                        .putExtra("ref", ref.ifBlank { s }))
                    finish()
                    return
                }
                toast("✅ 打开链接")
                // ACTION_VIEW throws when no app handles the URI; that is caught and toasted, and
                // the scanner finishes either way.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s))) }
                catch (e: Throwable) { toast("无法打开链接") }
                finish()
            }

            else -> {
                toast("暂不支持该二维码类型：${s.take(24)}")
                done = false; decoding = false; runCatching { camera?.startPreview() }
            }
        }
    }

    /**
     * Posts a join request with the stored bearer token, with the group ID encoded into the path.
     * The JSON success flag picks the message, and any exception gives the failure message. Both
     * are shown on the UI thread, after which the activity finishes.
     */
    private class DoJoinGroup(
        private val activity: MScanActivity,
        private val groupId: String
    ) : Runnable {
        override fun run() {
            try {
                val token = activity.token()
                val urlStr = "https://backend.example/api/im/groups/" + Uri.encode(groupId) + "/join"

                val url = java.net.URL(urlStr)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer " + token)
                conn.setRequestProperty("Content-Type", "application/json")

                // 实际发起请求，并读取响应
                val json = org.json.JSONObject(readReply(conn))
                // optBoolean gives false when "success" is missing, and optString gives "" when
                // "error" is missing.
                val msg = if (json.optBoolean("success")) "✅ 已加入群聊" else "❌ " + json.optString("error")
                activity.runOnUiThread(ShowAndFinish(this, msg, activity))
            } catch (e: Throwable) {
                e.printStackTrace()
                activity.runOnUiThread(ShowAndFinish(this, "❌ 加入失败", activity))
            }
        }

        /**
         * Runs on the UI thread: shows the message, then finishes the activity.
         */
        private class ShowAndFinish(
            private val owner: MScanActivity.DoJoinGroup,
            private val msg: String,
            private val activity: MScanActivity
        ) : Runnable {
            override fun run() {
                Toast.makeText(activity, this.msg, Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        }
    }

    /**
     * Same flow as DoJoinGroup, but it sends DELETE to the caller's own membership and no content
     * type.
     */
    private class DoLeaveGroup(
        private val activity: MScanActivity,
        private val groupId: String
    ) : Runnable {
        override fun run() {
            try {
                val token = activity.token()
                val urlStr = "https://backend.example/api/im/groups/" + Uri.encode(groupId) + "/members/me"

                val url = java.net.URL(urlStr)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "DELETE"
                conn.setRequestProperty("Authorization", "Bearer " + token)

                // 实际发起请求，并读取响应
                val json = org.json.JSONObject(readReply(conn))
                val msg = if (json.optBoolean("success")) "✅ 已退出群聊" else "❌ " + json.optString("error")
                activity.runOnUiThread(ShowAndFinish(this, msg, activity))
            } catch (e: Throwable) {
                e.printStackTrace()
                activity.runOnUiThread(ShowAndFinish(this, "❌ 退群失败", activity))
            }
        }

        private class ShowAndFinish(
            private val owner: MScanActivity.DoLeaveGroup,
            private val msg: String,
            private val activity: MScanActivity
        ) : Runnable {
            override fun run() {
                Toast.makeText(activity, this.msg, Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        }
    }

    /**
     * Maps the two known transfer types to labels; any other type is shown unchanged.
     */
    private fun typeLabel(t: String) = when (t) {
        "gongfen" -> "工分"
        "chapiao" -> "茶票"
        else -> t
    }

    /**
     * A blank UID stops here with a toast. Callers still finish the scanner afterwards, so no
     * transfer screen opens in that case.
     */
    private fun openTransferFor(uid: String, type: String) {
        if (uid.isBlank()) { toast("收款码缺少 UID"); return }
        startActivity(
            Intent(this, MWalletActivity::class.java)
                .putExtra("scanUid", uid)
                .putExtra("scanType", type)
        )
    }

    /**
     * The callback is cleared before stop and release so no frame reaches a released camera.
     * Errors are ignored and the field is always nulled, so a second call does nothing.
     */
    private fun closeCamera() {
        try {
            camera?.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
        } catch (_: Throwable) {}
        camera = null
    }

    /* ================= 生命周期 ================= */

    override fun onPause() { closeCamera(); super.onPause() }
    /**
     * openCamera is called only from surfaceCreated and the permission callback, never here.
     */
    override fun onResume() { super.onResume() }

    /**
     * Returns "" when no token is stored. It is public so the nested runnables can call it.
     */
    fun token(): String {
        return getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
            .getString("***", "") ?: ""
    }

    /* ================= 工具 ================= */

    private fun toast(m: String) =
        uiHandler.post { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }

    /**
     * Request code 1110 must match the check in onActivityResult.
     */
    private fun pickImageFromGallery() {
        Log.e("GALLERY_PICK", "launching gallery")
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, 1110)
    }

    /**
     * Opens the following list for the scanned UID and closes the scanner.
     */
    private fun followUserDirect(uid: String) {
        val intent = Intent(this, MFollowListActivity::class.java)
        intent.putExtra("type", "following")  // 关注列表
        intent.putExtra("profileUid", uid)
        startActivity(intent)
        finish()
    }

    /**
     * The dialog shows at once with a placeholder name, and a background fetch replaces the name
     * when the server returns one. Scanning does not resume, because done stays true.
     */
    private fun showProfileCard(uid: String) {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(22, 44, 22, 22)

        val nameText = TextView(this)
        nameText.textSize = 35f
        nameText.setTextColor(0xFF12131C.toInt())
        nameText.text = "用户 $uid"
        nameText.tag = "profile_name"

        val intro = TextView(this)
        intro.textSize = 14f
        intro.setTextColor(0xFF888888.toInt())
        intro.text = "扫描二维码关注我"
        intro.setPadding(0, 8, 0, 0)

        val btn = Button(this)
        btn.text = "➕ 关注"
        btn.setTextColor(0xFFFFFFFF.toInt())
        btn.backgroundTintList = ColorStateList.valueOf(0xFF4F7D64.toInt())
        btn.setOnClickListener {
            Toast.makeText(this, "Click UID: $uid", Toast.LENGTH_SHORT).show()
            Thread {
                try {
                    // runBlocking is allowed because this is a worker thread; any exception from
                    // followTarget reaches the catch below.
                    kotlinx.coroutines.runBlocking { ImApi.followTarget(token(), uid) }
                    runOnUiThread {
                        Toast.makeText(this, "✅ 关注成功", Toast.LENGTH_SHORT).show()
                        followUserDirect(uid)
                    }

                } catch (ex: Exception) {
                    // 记录真实错误
                    ex.printStackTrace()

                    runOnUiThread {
                        Toast.makeText(this, "❌ 关注失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        layout.addView(nameText)
        layout.addView(intro)
        layout.addView(btn)

        AlertDialog.Builder(this)
            .setTitle("我的名片")
            .setView(layout)
            .setPositiveButton("关闭", null)
            .show()

        // The card fetch sends no token and has a 20 s connect timeout; any failure is ignored and
        // leaves the placeholder name.
        Thread {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .build()

                val url = "https://backend.example/api/user/card?uid=" + Uri.encode(uid)
                val resp = client.newCall(
                    Request.Builder().url(url).build()
                ).execute()

                // use closes the response. A non-success status, a null body or an empty name
                // leaves the dialog unchanged.
                resp.use { if (resp.isSuccessful) {
                    val txt = resp.body?.string() ?: return@Thread
                    val obj = JSONObject(txt)
                    val name = obj.optString("name")
                    if (name.isNotEmpty()) {
                        runOnUiThread {
                            try {
                                // 名片视图在对话框窗口中，需从对话框布局查找
                                val tv = layout.findViewWithTag<TextView>("profile_name")
                                tv?.text = name
                            } catch (_: Exception) {}
                        }
                    }
                } }
            } catch (_: Exception) {}
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the gallery request is handled; a cancelled pick or empty data does nothing.
        if (requestCode == 1110 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data ?: return
            decodeImageUri(uri)
        }
    }

    private fun decodeImageUri(uri: Uri) {
        try {
            Log.e("MSCAN", "pick: start")
            val input = contentResolver.openInputStream(uri)
            // inJustDecodeBounds reads only the dimensions into opts, without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeStream(input, null, opts)
            input!!.close()

            var scale = 1
            var w = opts.outWidth
            var h = opts.outHeight
            // Halves until both sides are at most 1280. For example, 4000x3000 becomes 2000x1500,
            // then 1000x750, giving scale 4.
            while (w > 1280 || h > 1280) { scale *= 2; w /= 2; h /= 2 }

            // A second stream is opened because the bounds pass consumed the first.
            val input2 = contentResolver.openInputStream(uri)
            val o2 = BitmapFactory.Options().apply { inSampleSize = scale }
            val bmp = input2.use { BitmapFactory.decodeStream(it, null, o2) } ?: return

            val text = decodeQrBitmap(bmp)
            // An empty string means no code was found, and it is ignored silently.
            // onActivityResult runs on the main thread, so onScanned can start activities
            // directly.
            if (text.isNotEmpty()) onScanned(text)
        } catch (e: Exception) {
            toast("识别失败，请选择有效的二维码图片")
        }
    }

    /**
     * Copies pixels into a row-major ARGB array for RGBLuminanceSource. decode is called without
     * hints, so the reader uses its default formats, and a miss returns "".
     */
    private fun decodeQrBitmap(bmp: Bitmap): String {
        val w = bmp.width
        val h = bmp.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                pixels[y * w + x] = bmp.getPixel(x, y)
            }
        }
        val source = RGBLuminanceSource(w, h, pixels)
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        return try {
            MultiFormatReader().decode(bitmap).text
        } catch (_: Exception) { "" }
    }
}

/** Reads the reply's lines joined together, then closes the stream and the connection. */
private fun readReply(conn: java.net.HttpURLConnection): String =
    try {
        // Lines are joined with no separator, so newlines are dropped. useLines closes the reader,
        // and finally disconnects even when reading throws.
        java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream)).useLines { it.joinToString("") }
    } finally {
        conn.disconnect()
    }
