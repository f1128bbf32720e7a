package com.beldelin.tea.mobile.farm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beldelin.tea.mobile.ImApi
import com.beldelin.tea.mobile.databinding.ActivityTicketsBinding
import com.beldelin.tea.mobile.fix.R
import com.beldelin.tea.mobile.loadTickets
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 我的银票：MTicketsActivity 交来的已购票据列表（ImApi.shopOrders → data.bought）。 */
class FarmTicketActivity : AppCompatActivity() {
    companion object {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, FarmTicketActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityTicketsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tkBack.setOnClickListener(::onBackClick)
        rv = b.tkRv
        empty = b.tkEmpty
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = Adapter()
        scope.launch { loadTickets(this@FarmTicketActivity) }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var rv: RecyclerView
    private lateinit var empty: TextView
    private val bought = mutableListOf<JSONObject>()

    private fun token(): String {
        return getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""
    }

    suspend fun load() {
        // A failed request is turned into null and then handled as an empty ticket list.
        val r = runCatching { ImApi.shopOrders(token()) }.getOrNull()
        // Accepts both a response wrapped in "data" and a bare object.
        val data = r?.let { o -> o.optJSONObject("data") ?: o }
        val arr = data?.optJSONArray("bought") ?: JSONArray()
        // The list is rebuilt on every load; entries that are not JSON objects are skipped.
        bought.clear()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { bought.add(it) }
        // View updates are posted to the UI thread; rv and empty must be assigned before this
        // runs.
        runOnUiThread {
            rv.visibility = if (bought.isEmpty()) View.GONE else View.VISIBLE
            empty.visibility = if (bought.isEmpty()) View.VISIBLE else View.GONE
            rv.adapter?.notifyDataSetChanged()
        }
    }

    private fun fmtTs(ts: String?): String {
        if (ts.isNullOrBlank()) return ""
        val ms = ts.toLongOrNull()
        // 大于 10^10 视为毫秒，否则按秒处理
        return if (ms != null) {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(
                if (ms > 10_000_000_000L) java.util.Date(ms) else java.util.Date(ms * 1000)
            )
        } else ts.take(16)
    }

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = bought.size
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) =
            VH(layoutInflater.inflate(R.layout.item_ticket, p, false))
        override fun onBindViewHolder(h: VH, i: Int) {
            val o = bought[i]
            // Only the exact status "redeemed" counts as done; a missing or other status shows as
            // pending.
            val done = o.optString("status") == "redeemed"
            h.itemView.setBackgroundResource(if (done) R.drawable.bg_ticket_done else R.drawable.bg_ticket)
            h.name.text = "🎫 " + o.optString("product_name").ifBlank { "易货银票" }
            h.status.text = if (done) "✅ 已核销" else "🟢 待核销"
            // Opaque ARGB literals are Long in Kotlin, so toInt is needed.
            h.status.setTextColor(if (done) 0xFF059669.toInt() else 0xFF92400E.toInt())
            h.code.text = o.optString("code")
            h.amt.text = "${o.optString("amount")} 工分"
            h.time.text = "下单 ${fmtTs(o.optString("created_at"))}"
        }
    }

    private class VH(v: View) : RecyclerView.ViewHolder(v) {
        var name: TextView = v.findViewById(R.id.tkName)
        var status: TextView = v.findViewById(R.id.tkStatus)
        var code: TextView = v.findViewById(R.id.tkCode)
        var amt: TextView = v.findViewById(R.id.tkAmt)
        var time: TextView = v.findViewById(R.id.tkTime)
    }
}
