/*
 * Shows a wallet screen with two panes: balances plus a transaction list, and a list of chain
 * blocks. onCreate wires the tabs and buttons and binds both RecyclerViews to adapters that read
 * the shared tx and blocks lists. It then launches loadAll, which fetches the wallet, transactions
 * and blocks through ImApi, refills those lists and asks the adapters to redraw. The transfer
 * dialog posts a gongfen transfer and reloads everything on success, while the QR dialog encodes
 * the stored UID into a payment link. Both adapters build rows with txRow and read its two
 * TextViews back from the row's tag.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.beldelin.tea.mobile.fix.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class MWalletActivity : AppCompatActivity() {
  private lateinit var tabWallet: TextView
  private lateinit var tabChain: TextView
  /**
   * The scope runs on the main dispatcher, so the toasts after a transfer are shown from the UI
   * thread.
   */
  private val scope = CoroutineScope(Dispatchers.Main)
  /**
   * Backing lists for TxAdapter and ChainAdapter; loadAll clears and refills them, then calls
   * notifyDataSetChanged.
   */
  private val tx = ArrayList<JSONObject>()
  private val blocks = ArrayList<JSONObject>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_mwallet)
    findViewById<View>(R.id.mwBack).setOnClickListener { finish() }
    tabWallet = findViewById(R.id.mwTabWallet); tabChain = findViewById(R.id.mwTabChain)
    tabWallet.setOnClickListener { switchTab(0) }; tabChain.setOnClickListener { switchTab(1) }
    findViewById<View>(R.id.mwBtnTransfer).setOnClickListener { transferDialog() }
    findViewById<View>(R.id.mwBtnQrcode).setOnClickListener { qrcodeDialog() }
    findViewById<RecyclerView>(R.id.mwTxRv).layoutManager = LinearLayoutManager(this)
    findViewById<RecyclerView>(R.id.mwChainRv).layoutManager = LinearLayoutManager(this)
    // Adapters are attached before the first load, so the notifyDataSetChanged calls in loadAll
    // have something to refresh; until then both lists report zero items.
    findViewById<RecyclerView>(R.id.mwTxRv).adapter = TxAdapter()
    findViewById<RecyclerView>(R.id.mwChainRv).adapter = ChainAdapter()
    // runCatching swallows any failure of the initial load, leaving the panes at their layout
    // defaults.
    switchTab(0); scope.launch { runCatching { loadAll() } }
    // 扫码跳转携带 UID：自动打开转账框并预填收款人
    val scanUid = intent.getStringExtra("scanUid")
    // A blank or missing extra skips the dialog; otherwise the wallet pane is shown and the
    // recipient field is prefilled with the scanned value.
    if (!scanUid.isNullOrBlank()) {
      switchTab(0)
      transferDialog(prefillUid = scanUid, tokenType = intent.getStringExtra("scanType") ?: "gongfen")
    }
  }

  /**
   * Index 0 shows the wallet pane and 1 the chain pane; any other value hides both and greys both
   * tab labels.
   */
  private fun switchTab(i: Int) {
    findViewById<View>(R.id.mwPaneWallet).visibility = if (i == 0) View.VISIBLE else View.GONE
    findViewById<View>(R.id.mwPaneChain).visibility = if (i == 1) View.VISIBLE else View.GONE
    findViewById<View>(R.id.mwTabWallet).setBackgroundColor(if (i == 0) 0xFFEEF0FF.toInt() else 0x00FFFFFF)
    findViewById<View>(R.id.mwTabChain).setBackgroundColor(if (i == 1) 0xFFEEF0FF.toInt() else 0x00FFFFFF)
    tabWallet.setTextColor(if (i == 0) 0xFF6366F1.toInt() else 0xFF9AA0AB.toInt())
    tabChain.setTextColor(if (i == 1) 0xFF6366F1.toInt() else 0xFF9AA0AB.toInt())
  }

  /**
   * Row layout shared by both adapters: a vertical title and subtitle pair, stored in the tag as a
   * two-element array so onBindViewHolder can reach them without lookups.
   */
  private fun txRow(): View {
    val col = LinearLayout(this); col.orientation = LinearLayout.VERTICAL
    col.setPadding(dp(2), dp(10), dp(2), dp(10))
    val t = TextView(this); t.textSize = 15f; t.setTextColor(0xFF1A2333.toInt())
    val s = TextView(this); s.textSize = 12f; s.setTextColor(0xFF97A0AD.toInt())
    col.addView(t); col.addView(s); col.tag = arrayOf(t, s); return col
  }

  private fun token(): String = getSharedPreferences("beldelin_tea_pref", 0).getString("***", "") ?: ""

  private suspend fun loadAll() {
    // Each request is wrapped separately, so one failing call doesn't stop the others; a failed
    // wallet call leaves the balance views unchanged.
    val w = runCatching { ImApi.teaWallet(token()) }.getOrNull()
    if (w != null) {
      // Fields are read from "data" when present, else from the root object.
      val wd = w.optJSONObject("data") ?: w
      runOnUiThread {
        findViewById<TextView>(R.id.mwChapiao).text = wd.optString("chapiao", "0")
        findViewById<TextView>(R.id.mwGongfen).text = "工分 ${wd.optString("gongfen", "0")}"
        findViewById<TextView>(R.id.mwSupply).text = "总供应 ${fmtSupply(wd.optLong("totalSupply"))}"
      }
    }
    val t = runCatching { ImApi.walletTxs(token()) }.getOrNull()
    // Transactions come from data.txs, or else from data read directly as an array; when neither
    // exists the list ends up empty.
    val txArr = t?.optJSONObject("data")?.optJSONArray("txs")
      ?: if (t != null && t.has("data")) t.optJSONArray("data") else null
    // The list is cleared even when the request failed, so a failed reload empties the transaction
    // pane.
    tx.clear(); txArr?.let { for (i in 0 until it.length()) tx.add(it.optJSONObject(i)) }
    runOnUiThread { findViewById<RecyclerView>(R.id.mwTxRv).adapter?.notifyDataSetChanged() }

    val ci = runCatching { ImApi.chainInfo(token()) }.getOrNull()
    val cb = runCatching { ImApi.chainBlocks(token()) }.getOrNull()
    val arr = cb?.optJSONObject("data")?.optJSONArray("blocks")
    blocks.clear()
    // Only blocks whose token_type is "chapiao" are kept for the chain pane.
    arr?.let { for (i in 0 until it.length()) { val b = it.optJSONObject(i); if (b.optString("token_type") == "chapiao") blocks.add(b) } }
    runOnUiThread {
      // The count comes from data.totalBlocks, falling back to the root "total"; with no data
      // object the count is blank.
      ci?.let { findViewById<TextView>(R.id.mwChainInfo).text =
        "⛓️ 链上节点 · 共 ${it.optJSONObject("data")?.optLong("totalBlocks", it.optLong("total")) ?: ""} 区块" }
      findViewById<RecyclerView>(R.id.mwChainRv).adapter?.notifyDataSetChanged()
    }
  }

  /**
   * Values of 1,000,000,000 or more are divided by 1e8 and shown to three decimals, e.g.
   * 1,234,000,000 becomes "12.340 亿"; smaller values print as plain digits.
   */
  private fun fmtSupply(n: Long) = if (n >= 1_000_000_000) String.format(Locale.US, "%.3f 亿", n / 1e8) else n.toString()

  private fun transferDialog(prefillUid: String = "", tokenType: String = "gongfen") {
    val toEt = EditText(this); toEt.hint = "对方账号/昵称/UID"
    val amtEt = EditText(this); amtEt.hint = "工分数量"; amtEt.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
    if (prefillUid.isNotBlank()) toEt.setText(prefillUid)
    val lay = LinearLayout(this); lay.orientation = LinearLayout.VERTICAL
    lay.addView(toEt); lay.addView(amtEt)
    // The dialog closes on either button; an incomplete form only shows a toast.
    AlertDialog.Builder(this).setTitle("💰 工分转账").setView(lay)
      .setPositiveButton("转账") { _, _ ->
        val to = toEt.text.toString().trim(); val amt = amtEt.text.toString().trim()
        if (to.isEmpty() || amt.isEmpty()) { toast("请填写完整"); return@setPositiveButton }
        scope.launch {
          // An amount that does not parse is sent as 0.0; the token type is the scanned code's, else gongfen.
          val r = runCatching { ImApi.teaTransfer(token(), to, tokenType, amt.toDoubleOrNull() ?: 0.0, "工分转账") }.getOrNull()
          val ok = r?.optBoolean("success", false) == true
          // The failure text uses the response's "error" when non-empty, else its "message", else
          // nothing when the call threw.
          toast(if (ok) "转账成功" else "转账失败：${r?.optString("error")?.ifEmpty { null } ?: r?.optString("message") ?: ""}")
          // A successful transfer reloads balances, transactions and blocks so the new entry
          // appears.
          if (ok) runCatching { loadAll() }
        }
      }.setNegativeButton("取消", null).show()
  }

  // 收款码：二维码承载“通证收款码”协议，载荷 = 收款人 UID。对方“通证转账”扫码后自动填入转账收款人。
  private fun qrcodeDialog() {
    // The UID comes from preferences and may be empty, in which case the payload carries an empty
    // uid.
    val uid = prefUid()
    val payload = "tea://pay?uid=$uid"
    val bmp = generateQr(payload, dp(220))
    val lay = LinearLayout(this)
    lay.orientation = LinearLayout.VERTICAL
    lay.gravity = android.view.Gravity.CENTER
    lay.setPadding(dp(20), dp(20), dp(20), dp(8))
    // When generateQr returns null the dialog shows only the text.
    if (bmp != null) {
      val iv = ImageView(this)
      iv.layoutParams = LinearLayout.LayoutParams(dp(220), dp(220))
      iv.setImageBitmap(bmp)
      lay.addView(iv)
    }
    val title = TextView(this); title.text = "通证收款码"; title.textSize = 15f; title.setTextColor(0xFF111827.toInt()); title.setTypeface(null, Typeface.BOLD); title.gravity = android.view.Gravity.CENTER; title.setPadding(0, dp(12), 0, 0)
    lay.addView(title)
    val sub = TextView(this); sub.text = "收款 UID\n$uid"; sub.textSize = 12f; sub.setTextColor(0xFF6B7280.toInt()); sub.gravity = android.view.Gravity.CENTER; sub.setPadding(0, dp(6), 0, 0)
    lay.addView(sub)
    val tip = TextView(this); tip.text = "对方用「通证转账」扫码或输入本 UID 即可向你转账"; tip.textSize = 11f; tip.setTextColor(0xFF9CA3AF.toInt()); tip.gravity = android.view.Gravity.CENTER; tip.setPadding(0, dp(8), 0, 0)
    lay.addView(tip)
    AlertDialog.Builder(this).setTitle("📲 收款二维码").setView(lay)
      .setPositiveButton("复制 UID") { _, _ ->
        runCatching { (getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", uid)) }
        toast("已复制 UID")
      }
      .setNegativeButton("关闭", null).show()
  }

  // 用 ZXing 将字符串编码为二维码 Bitmap
  private fun generateQr(content: String, sizePx: Int): Bitmap? = runCatching {
    val writer = QRCodeWriter()
    val hints = Hashtable<EncodeHintType, Any>()
    hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
    hints[EncodeHintType.MARGIN] = 1
    val matrix = writer.encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
    // Pixels are written one by one from the bit matrix, set bits black and clear bits white; any
    // exception from encoding or drawing yields null.
    for (x in 0 until sizePx) for (y in 0 until sizePx) {
      bmp.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
    }
    bmp
  }.getOrNull()

  private fun prefUid(): String =
    getSharedPreferences("beldelin_tea_pref", 0).getString("uid", "") ?: ""

  /**
   * Unknown codes are shown unchanged, as in txTypeLabel.
   */
  private fun tokenTypeLabel(t: String): String = when (t) { "gongfen" -> "工分"; "chapiao" -> "茶票"; else -> t }
  private fun txTypeLabel(t: String): String = when (t) {
    "gift" -> "赠送"; "checkin" -> "签到"; "transfer" -> "转账"
    "exchange" -> "兑换"; "exchange_burn" -> "兑换销毁"; "mint" -> "铸造"; else -> t
  }
  /**
   * Values above 10,000,000,000 are taken as milliseconds, smaller positive ones as seconds and
   * multiplied by 1000; zero or negative gives an empty string.
   */
  private fun fmtTs(ts: Long): String {
    if (ts <= 0) return ""
    val d = if (ts > 10_000_000_000L) Date(ts) else Date(ts * 1000)
    return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(d)
  }
  /**
   * Converts dp to whole pixels by truncation, e.g. 220 at density 2.0 gives 440.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
  fun toast(m: String) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }

  override fun onDestroy() {
    scope.cancel()
    super.onDestroy()
  }

  inner class TxAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = tx.size
    override fun onCreateViewHolder(p: ViewGroup, vt: Int): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(txRow()) {}
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
      val it = tx[pos]; val v = h.itemView; val ts = v.tag as Array<TextView>
      // Only positive amounts get a "+" and green; zero and negatives are red, negatives keeping
      // the minus sign from the number itself.
      val amt = it.optDouble("amount"); val isCredit = amt > 0
      val type = txTypeLabel(it.optString("tx_type"))
      // E.g. amount 5.0, token gongfen, type checkin renders "+5.0 工分  ·  签到".
      ts[0].text = (if (isCredit) "+" else "") + amt + " " + tokenTypeLabel(it.optString("token_type")) + "  ·  " + type
      ts[0].setTextColor(if (isCredit) 0xFF16A34A.toInt() else 0xFFE04545.toInt())
      // A blank remark falls back to the type label.
      ts[1].text = (it.optString("remark").ifBlank { type }) + "  " + fmtTs(it.optLong("created_at"))
      // Each bind sets a no-op listener, so taps on transaction rows do nothing.
      h.itemView.setOnClickListener {}
    }
  }

  inner class ChainAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = blocks.size
    override fun onCreateViewHolder(p: ViewGroup, vt: Int): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(txRow()) {}
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
      val b = blocks[pos]; val v = h.itemView; val ts = v.tag as Array<TextView>
      ts[0].text = "⛓️ 区块 #${b.optString("height")}  ${tokenTypeLabel(b.optString("token_type"))}  ${b.optDouble("amount")}  ·  ${txTypeLabel(b.optString("tx_type"))}"
      ts[0].setTextColor(0xFF1A2333.toInt())
      // Hashes longer than 24 characters show their first 18 plus an ellipsis; shorter ones show
      // in full.
      ts[1].text = (b.optString("hash").let { if (it.length > 24) it.substring(0, 18) + "…" else it }) + "  " + fmtTs(b.optLong("created_at"))
      // Tapping a row opens a dialog with the full hash, previous hash, type, amount, remark and
      // time.
      h.itemView.setOnClickListener {
        AlertDialog.Builder(this@MWalletActivity).setTitle("区块 #${b.optString("height")}")
          .setMessage("Hash: ${b.optString("hash")}\n前块: ${b.optString("prev_hash")}\n类型: ${txTypeLabel(b.optString("tx_type"))}\n金额: ${b.optDouble("amount")} ${tokenTypeLabel(b.optString("token_type"))}\n备注: ${b.optString("remark")}\n时间: ${fmtTs(b.optLong("created_at"))}")
          .setPositiveButton("关闭", null).show()
      }
    }
  }
}
