/*
 * Shows a chain-ledger screen. On creation and on each refresh tap, it fetches chain info and the
 * block list from ImApi using a token kept in shared preferences. It keeps only chapiao blocks and
 * shows the total block count. The blocks list is state shared between load, which clears and
 * refills it, and Adapter, which reads it by index. After each load the adapter is notified on the
 * UI thread. Tapping a row opens a dialog with that entry's raw JSON.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 链上节点：展示链上总区块数与茶票区块列表。
 * RecyclerView 接 chain/blocks，点区块看 TX 详情。
 */
class MChainActivity : AppCompatActivity() {

    /**
     * Main-dispatcher scope tied to this activity; onDestroy cancels it, so an unfinished load
     * stops when the screen closes.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var rv: RecyclerView
    private lateinit var empty: TextView
    /**
     * Backing list for Adapter; only load writes it.
     */
    private val blocks = mutableListOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chain)

        findViewById<View>(R.id.chBack).setOnClickListener { finish() }
        findViewById<View>(R.id.chRefresh).setOnClickListener {
            // Any exception escaping load is swallowed, so the screen keeps whatever state load
            // last reached.
            scope.launch { runCatching { load() } }
        }

        rv = findViewById(R.id.chRv)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = Adapter()
        empty = findViewById(R.id.chEmpty)

        scope.launch { runCatching { load() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun token(): String =
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

    private suspend fun load() {
        // Each request is wrapped separately, so a failed info call still lets the block list load
        // and vice versa; a failure yields null.
        val info = runCatching { ImApi.chainInfo(token()) }.getOrNull()?.optJSONObject("data")
        val bl = runCatching { ImApi.chainBlocks(token()) }.getOrNull()?.optJSONObject("data")?.optJSONArray("blocks")
        // Because the list is cleared first, a failed block fetch ends in the empty view. Blocks
        // lacking token_type default to chapiao and are kept, while a gongfen block is dropped.
        blocks.clear()
        // 只保留茶票区块
        bl?.let { for (i in 0 until it.length()) { val b = it.optJSONObject(i); if (b != null && b.optString("token_type", "chapiao") == "chapiao") blocks.add(b) } }

        // Prefers totalBlocks, then total, then 0: {"total":5} gives 5, and a missing info object
        // gives 0.
        val total = info?.optLong("totalBlocks", info.optLong("total", 0)) ?: 0L

        runOnUiThread {
            findViewById<TextView>(R.id.chInfo).text =
                "⛓️ 链上节点 · 茶票 · 共 $total 区块"
            // The list and the empty view are shown exclusively of each other.
            rv.visibility = if (blocks.isEmpty()) View.GONE else View.VISIBLE
            empty.visibility = if (blocks.isEmpty()) View.VISIBLE else View.GONE
            rv.adapter?.notifyDataSetChanged()
        }
    }

    /** 链上数据是流的列表：区块高度 / token_type / 金额 / from / to */
    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount(): Int = blocks.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH =
            VH(layoutInflater.inflate(R.layout.item_chain, p, false))
        override fun onBindViewHolder(h: VH, i: Int) {
            val b = blocks[i]
            val tx = b.optJSONObject("tx")
            val h2 = b.optString("height")
            val ok  = b.optBoolean("isValid", false)
            h.head.text = "区块 #$h2" + if (ok)" · ✅" else ""
            h.type.text = if (tx?.optString("token_type") == "gongfen")"工分"else "茶票"
            h.amt.text = tx?.optString("amount") ?: b.optString("amount", "0")
            val f = (tx?.optString("from_uid") ?: b.optString("from_uid", "-"))
            val t = (tx?.optString("to_uid") ?: b.optString("to_uid", "-"))
            // Long IDs are cut: a 20-character uid shows its first 12 characters plus "…".
            h.from.text = "发 ${f.take(12)}${if (f.length > 12) "…" else ""}"
            h.to.text = "收 ${t.take(12)}${if (t.length > 12) "…" else ""}"
            h.itemView.setOnClickListener {
                val full = tx?.toString() ?: b.toString()
                // Shows the tx JSON if present, else the whole block, with a line break inserted
                // before every brace.
                AlertDialog.Builder(this@MChainActivity)
                    .setTitle("区块 #${b.optString("height")} · ${h.type.text}")
                    .setMessage(full.replace("{", "\n{").replace("}", "\n}"))
                    .setPositiveButton("关闭", null).show()
            }
        }
    }

    /**
     * Holds the row's views, looked up once per inflated item_chain layout.
     */
    private class VH(v: View) : RecyclerView.ViewHolder(v) {
        var head: TextView = v.findViewById(R.id.chHead)
        var type: TextView = v.findViewById(R.id.chType)
        var amt: TextView  = v.findViewById(R.id.chAmt)
        var from: TextView = v.findViewById(R.id.chFrom)
        var to: TextView   = v.findViewById(R.id.chTo)
    }
}
