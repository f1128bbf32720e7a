package com.beldelin.tea.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beldelin.tea.mobile.databinding.ActivityMteamBinding
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * 我的团队：邀请码、邀请二维码与链接（可复制），一级 / 二级成员。
 */
class MTeamActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var b: ActivityMteamBinding
    private var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMteamBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.mtBack.setOnClickListener { finish() }
        b.mtL1Rv.layoutManager = LinearLayoutManager(this)
        b.mtL2Rv.layoutManager = LinearLayoutManager(this)
        b.mtCopyUrl.setOnClickListener {
            if (url.isBlank()) { toast("暂无邀请链接"); return@setOnClickListener }
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("invite", url))
            toast("已复制邀请链接")
        }
        scope.launch { load() }
    }

    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    private fun token(): String =
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

    private suspend fun load() {
        val r = runCatching { ImApi.userTeam(token()) }.getOrNull()
        if (r == null || !r.optBoolean("success", false)) { toast(r?.optString("error", "加载失败") ?: "网络错误"); return }
        val d = r.optJSONObject("data") ?: JSONObject()
        val code = d.optString("code")
        url = d.optString("inviteUrl")
        b.mtCode.text = "邀请码：$code"
        qr(url.ifBlank { code })?.let { b.mtQr.setImageBitmap(it) }
        val l1 = d.optJSONArray("level1") ?: JSONArray()
        val l2 = d.optJSONArray("level2") ?: JSONArray()
        b.mtStats.removeAllViews()
        listOf("一级 ${l1.length()} 人", "二级 ${l2.length()} 人").forEach {
            b.mtStats.addView(TextView(this).apply { text = it; textSize = 14f; setPadding(0, 0, dp(16), 0) })
        }
        b.mtL1Title.text = "一级成员（${l1.length()}）"
        b.mtL2Title.text = "二级成员（${l2.length()}）"
        b.mtL1Rv.adapter = Adapter(l1)
        b.mtL2Rv.adapter = Adapter(l2)
    }

    /** 用 ZXing 把邀请链接编码成二维码。 */
    private fun qr(content: String): Bitmap? = runCatching {
        if (content.isBlank()) return null
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 480, 480)
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.RGB_565)
        for (x in 0 until m.width) for (y in 0 until m.height) bmp.setPixel(x, y, if (m[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        bmp
    }.getOrNull()

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private inner class Adapter(private val arr: JSONArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = arr.length()
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(this@MTeamActivity).apply {
                setPadding(dp(14), dp(10), dp(14), dp(10)); textSize = 14f
            }) {}
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            val u = arr.optJSONObject(i) ?: JSONObject()
            (h.itemView as TextView).text = "${u.optString("nickname").ifBlank { "茶友" }}  · ${u.optString("uid")}"
        }
    }
}
